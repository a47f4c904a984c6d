/*
 * AsyncTask pair that reports a post as offensive. doInBackground calls the offend endpoint on a
 * worker thread and leaves the reply in the adapter's response field. onPostExecute then runs on
 * the main thread and copies "count" into the adapter, the item's "offensive" entry and the
 * holder's count view. Both doInBackground methods return null.
 */
package app.adapter;

import android.os.AsyncTask;
import android.widget.Toast;

class OffensiveTask extends AsyncTask<Void, Void, Boolean> {

    final OffensiveClickListener listener;

    OffensiveTask(OffensiveClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        // The reply goes into the shared field instead of the return value, and onPostExecute
        // reads it from there.
        listener.adapter.response = listener.adapter.apiClient.makeHttpRequest("https://api.example/webserviceAndroid/offendController", "GET", listener.requestParams);
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);





        // Parsing failures, such as a null response, are swallowed here.
        try {

            listener.adapter.offensiveCount = listener.adapter.response.getString("count");
            listener.item.put("offensive", listener.adapter.offensiveCount);

            listener.holder.offensiveCount.setText(listener.adapter.offensiveCount);

        } catch (Exception e) {
        }
        // The toast sits outside the try, so " Offensive Saved " appears even when the reply had
        // no count.
        Toast.makeText(listener.adapter.context.getApplicationContext(), " Offensive Saved ", Toast.LENGTH_SHORT).show();



    }
}

/**
 * Same flow for ShootAdapter2 rows. It writes to the holder's offensiveCountView and toasts
 * through the adapter's appContext.
 */
class OffensiveTask2 extends AsyncTask<Void, Void, Boolean> {
    final OffensiveClickListener2 listener;

    OffensiveTask2(OffensiveClickListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        listener.adapter.response = listener.adapter.apiClient.makeHttpRequest("https://api.example/webserviceAndroid/offendController",
                "GET", listener.params);
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            listener.adapter.offensiveCount = listener.adapter.response.getString("count");
            listener.item.put("offensive", listener.adapter.offensiveCount);
            listener.holder.offensiveCountView.setText(listener.adapter.offensiveCount);
        } catch (Exception e) {
        }
        Toast.makeText(listener.adapter.appContext.getApplicationContext(), " Offensive Saved ", Toast.LENGTH_SHORT).show();

    }
}
