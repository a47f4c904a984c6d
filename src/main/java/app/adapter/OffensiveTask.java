package app.adapter;

import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Sends the request in the background, then updates the item and count view on the main thread.
 */
class OffensiveTask extends AsyncTask<Void, Void, Boolean> {

    final OffensiveClickListener listener;

    OffensiveTask(OffensiveClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void[] paramArrayOfVoid) {
        listener.adapter.response = listener.adapter.apiClient.makeHttpRequest("https://api.example/webserviceAndroid/offendController", "GET", listener.requestParams);
        // The result is null and unused. onPostExecute reads adapter.response instead.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean paramBoolean) {
        super.onPostExecute(paramBoolean);





        try {

            listener.adapter.offensiveCount = listener.adapter.response.getString("count");
            listener.item.put("offensive", listener.adapter.offensiveCount);

            listener.holder.offensiveCount.setText(listener.adapter.offensiveCount);

        } catch (Exception localException) {
        }
        // Shown even when reading the count failed.
        Toast.makeText(listener.adapter.context.getApplicationContext(), " Offensive Saved ", Toast.LENGTH_SHORT).show();



    }
}
