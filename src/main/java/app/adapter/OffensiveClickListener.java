package app.adapter;

import android.view.View;

import java.util.HashMap;
import java.util.List;

/**
 * Starts an AsyncTask that sends an offensive report for the row's item.
 */
class OffensiveClickListener implements View.OnClickListener {
    final HomeFeedAdapter adapter;
    final List requestParams;
    final HashMap item;
    final HomeFeedAdapter.ViewHolder holder;

    OffensiveClickListener(HomeFeedAdapter homeFeedAdapter, List list, HashMap hashMap, HomeFeedAdapter.ViewHolder viewHolder) {
        this.adapter = homeFeedAdapter;
        this.requestParams = list;
        this.item = hashMap;
        this.holder = viewHolder;
    }


    @Override
    public void onClick(View v) {
        new OffensiveTask(this).execute();
    }
}
