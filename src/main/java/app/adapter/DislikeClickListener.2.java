package app.adapter;

import android.os.Handler;
import android.view.View;

import java.util.HashMap;
import java.util.List;

/**
 * Sends the dislike request with the row's parameters. DislikeRunnable reads the reply 100 ms
 * later on this thread.
 */
class DislikeClickListener implements View.OnClickListener {
    final ShootAdapter2 adapter;
    final List params;
    final HashMap item;

    DislikeClickListener(ShootAdapter2 adapter, List params, HashMap item) {
        this.adapter = adapter;
        this.params = params;
        this.item = item;
    }

    public void onClick(View v) {

        adapter.response = adapter.apiClient
                .makeHttpRequest(
                        "https://api.example/webserviceAndroid/dislikeController",
                        "GET", params);

        // The runnable reads adapter.response, so it is posted only after the request above has
        // stored it.
        new Handler().postDelayed(new DislikeRunnable(this), 100);

    }
}
