package app.adapter;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

class ReshootClickListener implements View.OnClickListener {
    final ShootAdapter2 adapter;
    final List params;
    final HashMap item;
    final ShootAdapter2.ViewHolder holder;

    ReshootClickListener(ShootAdapter2 adapter, List params, HashMap item, ShootAdapter2.ViewHolder holder) {
        this.adapter = adapter;
        this.params = params;
        this.item = item;
        this.holder = holder;
    }

    /**
     * A profile flag of "n" blocks the reshoot and shows a long toast. Otherwise the request is
     * sent, and "Reshoot Successful" shows at once, before the reply is read. nameFilled must be
     * non-null.
     */
    public void onClick(View v) {
        int toastType = Toast.LENGTH_SHORT;
        String toastMessage = " Reshoot Successful";
        if (adapter.nameFilled.equals("n")) {
            toastMessage = "Please complete your profile to reshoot.";
            toastType = Toast.LENGTH_LONG;
        } else {

            adapter.response = adapter.apiClient
                    .makeHttpRequest(
                            "https://api.example/webserviceAndroid/reshootController",
                            "GET", params);

            // Posted after the request, because the runnable reads adapter.response.
            new Handler().postDelayed(new ReshootRunnable(this), 100);
        }

        Toast.makeText(adapter.appContext.getApplicationContext(), toastMessage, toastType)
                .show();
    }
}
