/*
 * Click handlers for the dislike button, one for HomeFeedAdapter rows and one for ShootAdapter2
 * rows. Each tap starts a thread that sends the row's request parameters to the dislike endpoint
 * and stores the JSON reply in the adapter's shared response field. The thread then posts a result
 * runnable to the main looper 100 ms later, and that runnable reads the reply from the same field.
 */
package app.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.List;

class DislikeClickListener implements View.OnClickListener {
    final HomeFeedAdapter adapter;
    final List requestParams;
    final HashMap item;

    DislikeClickListener(HomeFeedAdapter adapter, List requestParams, HashMap item) {
        this.adapter = adapter;
        this.requestParams = requestParams;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        new Thread(new Runnable() { public void run() {
        adapter.response = adapter.apiClient.makeHttpRequest("https://api.example/webserviceAndroid/dislikeController", "GET", requestParams);
        // The request has to run off the main thread, but the result touches the item map and
        // shows a toast, so the runnable is posted back to the main looper. It gets the reply
        // through adapter.response, not as an argument.
        new Handler(Looper.getMainLooper()).postDelayed(new DislikeResultRunnable(DislikeClickListener.this), 100);
        }}).start();
    }
}

/**
 * Same flow for ShootAdapter2 rows. It keeps the parameters under the name params and hands itself
 * to DislikeRunnable.
 */
class DislikeClickListener2 implements View.OnClickListener {
    final ShootAdapter2 adapter;
    final List params;
    final HashMap item;

    DislikeClickListener2(ShootAdapter2 adapter, List params, HashMap item) {
        this.adapter = adapter;
        this.params = params;
        this.item = item;
    }

    public void onClick(View v) {

        new Thread(new Runnable() { public void run() {
        adapter.response = adapter.apiClient
                .makeHttpRequest(
                        "https://api.example/webserviceAndroid/dislikeController",
                        "GET", params);

        new Handler(Looper.getMainLooper()).postDelayed(new DislikeRunnable(DislikeClickListener2.this), 100);
        }}).start();

    }
}
