package app.adapter;

import android.os.Handler;
import android.view.View;

import java.util.HashMap;
import java.util.List;

class LikeClickListener implements View.OnClickListener {
    final ShootAdapter2 adapter;
    final List params;
    final ShootAdapter2.ViewHolder holder;
    final HashMap item;
    final String postUserId;

    LikeClickListener(ShootAdapter2 adapter, List params, ShootAdapter2.ViewHolder holder, HashMap item, String postUserId) {
        this.adapter = adapter;
        this.params = params;
        this.holder = holder;
        this.item = item;
        this.postUserId = postUserId;
    }

    /**
     * Sends the like request. LikeRunnable is queued behind this handler and reads the stored
     * reply.
     */
    public void onClick(View v) {

        adapter.response = adapter.apiClient.makeHttpRequest(
                "https://api.example/webserviceAndroid/likeController",
                "GET", params);

        new Handler().postDelayed(new LikeRunnable(this), 0);

    }
}
