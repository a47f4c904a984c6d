/*
 * Reshoot-button handlers. When the session's name flag is "n" they only toast a prompt to
 * complete the profile. Otherwise a thread calls the reshoot endpoint with the row parameters,
 * stores the reply in the adapter's response field and posts a result runnable to the main looper
 * 100 ms later. The success toast is shown right after the thread starts, before any reply exists,
 * so it appears whatever the server returns.
 */
package app.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

class ReshootClickListener implements View.OnClickListener {

    final HomeFeedAdapter adapter;
    final List requestParams;
    final HashMap item;
    final HomeFeedAdapter.ViewHolder holder;

    ReshootClickListener(HomeFeedAdapter adapter, List requestParams, HashMap item, HomeFeedAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.requestParams = requestParams;
        this.item = item;
        this.holder = holder;
    }


    @Override
    public void onClick(View v) {
        // Only exactly "n" blocks the reshoot; isNameFilled comes from the session in the
        // adapter's constructor.
        if (adapter.isNameFilled.equals("n")) {
            Toast.makeText(adapter.context.getApplicationContext(), "Please complete your profile to reshoot.", Toast.LENGTH_LONG).show();
        } else {
            new Thread(new Runnable() { public void run() {
            adapter.response = adapter.apiClient.makeHttpRequest("https://api.example/webserviceAndroid/reshootController", "GET", requestParams);
            // ReshootResultRunnable gets this listener so it can update the adapter, item and
            // holder.
            new Handler(Looper.getMainLooper()).postDelayed(new ReshootResultRunnable(ReshootClickListener.this), 100);
            }}).start();
            Toast.makeText(adapter.context.getApplicationContext(), " Reshoot Successful", Toast.LENGTH_SHORT).show();
        }
    }
}

class ReshootClickListener2 implements View.OnClickListener {
    final ShootAdapter2 adapter;
    final List params;
    final HashMap item;
    final ShootAdapter2.ViewHolder holder;

    ReshootClickListener2(ShootAdapter2 adapter, List params, HashMap item, ShootAdapter2.ViewHolder holder) {
        this.adapter = adapter;
        this.params = params;
        this.item = item;
        this.holder = holder;
    }

    /**
     * Same check and request for ShootAdapter2. Here the message and duration are chosen first and
     * one toast at the end shows either text: long for the profile prompt, short for success.
     */
    public void onClick(View v) {
        int toastType = Toast.LENGTH_SHORT;
        String toastMessage = " Reshoot Successful";
        if (adapter.nameFilled.equals("n")) {
            toastMessage = "Please complete your profile to reshoot.";
            toastType = Toast.LENGTH_LONG;
        } else {

            new Thread(new Runnable() { public void run() {
            adapter.response = adapter.apiClient
                    .makeHttpRequest(
                            "https://api.example/webserviceAndroid/reshootController",
                            "GET", params);

            // ReshootRunnable receives this listener to reach the adapter, item and holder.
            new Handler(Looper.getMainLooper()).postDelayed(new ReshootRunnable(ReshootClickListener2.this), 100);
            }}).start();
        }

        Toast.makeText(adapter.appContext.getApplicationContext(), toastMessage, toastType)
                .show();
    }
}
