/*
 * Offensive-button handlers. Each tap starts an OffensiveTask, or an OffensiveTask2 for
 * ShootAdapter2 rows, which makes the request in the background and updates the row afterwards.
 * The listener only carries the adapter, parameters, item and holder that those tasks read.
 */
package app.adapter;

import android.view.View;

import java.util.HashMap;
import java.util.List;

class OffensiveClickListener implements View.OnClickListener {
    final HomeFeedAdapter adapter;
    final List requestParams;
    final HashMap item;
    final HomeFeedAdapter.ViewHolder holder;

    OffensiveClickListener(HomeFeedAdapter adapter, List requestParams, HashMap item, HomeFeedAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.requestParams = requestParams;
        this.item = item;
        this.holder = holder;
    }


    @Override
    public void onClick(View v) {
        // A new task is made on each tap because an AsyncTask instance can be executed only once.
        new OffensiveTask(this).execute();
    }
}

class OffensiveClickListener2 implements View.OnClickListener {
    final ShootAdapter2 adapter;
    final List params;
    final HashMap item;
    final ShootAdapter2.ViewHolder holder;

    OffensiveClickListener2(ShootAdapter2 adapter, List params, HashMap item, ShootAdapter2.ViewHolder holder) {
        this.adapter = adapter;
        this.params = params;
        this.item = item;
        this.holder = holder;
    }

    public void onClick(View v) {

        new OffensiveTask2(this).execute();
    }
}
