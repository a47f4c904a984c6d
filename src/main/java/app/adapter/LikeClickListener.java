/*
 * Like-button handlers for the two feed adapters. Each tap starts a thread that sends the row's
 * parameters to the like endpoint and keeps the JSON reply in the adapter's response field. The
 * thread then posts a result runnable to the main looper with no delay. LikeClickListener feeds
 * LikeResultRunnable, which needs the holder, item and post owner kept here. LikeClickListener2
 * does the same for ShootAdapter2 and hands itself to LikeRunnable.
 */
package app.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.List;

class LikeClickListener implements View.OnClickListener {
    final HomeFeedAdapter adapter;
    final List requestParams;
    final HomeFeedAdapter.ViewHolder holder;
    final HashMap item;
    /**
     * Compared with the session user id by LikeResultRunnable to decide whether the like is
     * logged.
     */
    final String postUserId;

    LikeClickListener(HomeFeedAdapter adapter, List requestParams, HomeFeedAdapter.ViewHolder holder, HashMap item, String postUserId) {
        this.adapter = adapter;
        this.requestParams = requestParams;
        this.holder = holder;
        this.item = item;
        this.postUserId = postUserId;
    }


    @Override
    public void onClick(View v) {

        new Thread(new Runnable() { public void run() {
        adapter.response = adapter.apiClient.makeHttpRequest("https://api.example/webserviceAndroid/likeController", "GET", requestParams);
        // The runnable gets this listener to reach the adapter, holder, item and postUserId. It
        // reads the reply from adapter.response, not from this thread.
        new Handler(Looper.getMainLooper()).postDelayed(new LikeResultRunnable(LikeClickListener.this), 0);
        }}).start();

    }
}

class LikeClickListener2 implements View.OnClickListener {
    final ShootAdapter2 adapter;
    final List params;
    final ShootAdapter2.ViewHolder holder;
    final HashMap item;
    final String postUserId;

    LikeClickListener2(ShootAdapter2 adapter, List params, ShootAdapter2.ViewHolder holder, HashMap item, String postUserId) {
        this.adapter = adapter;
        this.params = params;
        this.holder = holder;
        this.item = item;
        this.postUserId = postUserId;
    }

    public void onClick(View v) {

        new Thread(new Runnable() { public void run() {
        adapter.response = adapter.apiClient.makeHttpRequest(
                "https://api.example/webserviceAndroid/likeController",
                "GET", params);

        new Handler(Looper.getMainLooper()).postDelayed(new LikeRunnable(LikeClickListener2.this), 0);
        }}).start();

    }
}
