package app.adapter;

import android.view.View;

import java.util.HashMap;
import java.util.List;

/**
 * Hands the offend request to OffensiveTask, so the network call runs off the main thread.
 */
class OffensiveClickListener implements View.OnClickListener {
    final ShootAdapter2 adapter;
    final List params;
    final HashMap item;
    final ShootAdapter2.ViewHolder holder;

    OffensiveClickListener(ShootAdapter2 adapter, List params, HashMap item, ShootAdapter2.ViewHolder holder) {
        this.adapter = adapter;
        this.params = params;
        this.item = item;
        this.holder = holder;
    }

    public void onClick(View v) {

        new OffensiveTask(this).execute();
    }
}
