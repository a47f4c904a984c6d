/*
 * Favourite-button handlers for the two feed adapters. Each tap runs a GET to the favourite
 * endpoint on a new thread with the row's parameters and saves the JSON reply in the adapter's
 * response field. It then posts a result runnable to the main looper with no delay. The first
 * class serves HomeFeedAdapter and hands itself to FavoriteResultRunnable; the second serves
 * ShootAdapter2 and hands itself to FavoriteRunnable.
 */
package app.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.List;

class FavoriteClickListener implements View.OnClickListener {
    final HomeFeedAdapter adapter;
    final List requestParams;
    /**
     * Kept so the result runnable can set favCount on this row's view directly, not only in the
     * item map.
     */
    final HomeFeedAdapter.ViewHolder holder;
    final HashMap item;
    /**
     * Owner of the post. The result runnable compares it with the session user id, so favouriting
     * one's own post is not logged as activity.
     */
    final String postUserId;

    FavoriteClickListener(HomeFeedAdapter adapter, List requestParams, HomeFeedAdapter.ViewHolder holder, HashMap item, String postUserId) {
        this.adapter = adapter;
        this.requestParams = requestParams;
        this.holder = holder;
        this.item = item;
        this.postUserId = postUserId;

    }

    @Override
    public void onClick(View v) {
        new Thread(new Runnable() { public void run() {
        adapter.response = adapter.apiClient.makeHttpRequest("https://api.example/webserviceAndroid/favoritecontent", "GET", requestParams);
        // The runnable is built from this listener so it can reach the adapter, holder, item and
        // postUserId.
        new Handler(Looper.getMainLooper()).postDelayed(new FavoriteResultRunnable(FavoriteClickListener.this), 0);
        }}).start();


    }
}

class FavoriteClickListener2 implements View.OnClickListener {
    final ShootAdapter2 adapter;
    final List params;
    final ShootAdapter2.ViewHolder holder;
    final HashMap item;
    final String postUserId;

    FavoriteClickListener2(ShootAdapter2 adapter, List params, ShootAdapter2.ViewHolder holder, HashMap item, String postUserId) {
        this.adapter = adapter;
        this.params = params;
        this.holder = holder;
        this.item = item;
        this.postUserId = postUserId;
    }

    public void onClick(View v) {

        new Thread(new Runnable() { public void run() {
        adapter.response = adapter.apiClient
                .makeHttpRequest(
                        "https://api.example/webserviceAndroid/favoritecontent",
                        "GET", params);

        new Handler(Looper.getMainLooper()).postDelayed(new FavoriteRunnable(FavoriteClickListener2.this), 0);
        }}).start();

    }
}
