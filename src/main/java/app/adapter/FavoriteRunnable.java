/*
 * Applies a favourite reply from the adapter's shared response. The returned "count" goes to the
 * adapter's favCount, the row's count view and its item map, and a toast then reports the result.
 * A favourite on another user's post is also logged as activity.
 */
package app.adapter;

import android.widget.Toast;

import com.pelderio.helper.ActivityLogTask;

class FavoriteRunnable implements Runnable {
    final FavoriteClickListener2 listener;

    FavoriteRunnable(FavoriteClickListener2 listener) {
        this.listener = listener;
    }

    /**
     * Writes the count to the view text and the item map, which getView reads whenever it rebinds
     * the row.
     */
    public void run() {
        try {
            listener.adapter.favCount = listener.adapter.response.getString("count");
            listener.holder.favCountView.setText("" + listener.adapter.favCount);
            listener.item.put("favcount", listener.adapter.favCount);
            // A count of exactly "1" is read as newly favourited; any other value, including "0",
            // is read as removed.
            if (listener.adapter.favCount.equals("1")) {
                Toast.makeText(listener.adapter.appContext.getApplicationContext(), " Added to Favourites",
                        Toast.LENGTH_SHORT).show();
                // Own posts are not logged: the activity task runs only when the post's author
                // differs from the current user.
                if (!listener.adapter.userId.equals(listener.postUserId)) {
                    new ActivityLogTask().execute(listener.adapter.userId, listener.postUserId,
                            listener.adapter.userName, "FAV");
                }
            } else {
                Toast.makeText(listener.adapter.appContext.getApplicationContext(), " Removed from Favourites",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }
}
