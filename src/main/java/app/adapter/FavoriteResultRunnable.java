/*
 * Main-thread step of the favourite action. It reads "count" from the adapter's shared response,
 * shows it in the row's favCount view, stores it under "favcount" in the item, and toasts whether
 * the post was added or removed.
 */
package app.adapter;

import android.widget.Toast;

import com.pelderio.helper.ActivityLogTask;

/**
 * Applies the favourite count to the view and the item, which getView reads when the row is bound
 * again.
 */
class FavoriteResultRunnable implements Runnable {

    final FavoriteClickListener listener;

    FavoriteResultRunnable(FavoriteClickListener favoriteClickListener) {
        listener = favoriteClickListener;
    }

    @Override
    public void run() {
        // Any exception, such as a null response after a failed request, skips the rest silently.
        try {

            listener.adapter.favoriteCount = listener.adapter.response.getString("count");
            listener.holder.favCount.setText("" + listener.adapter.favoriteCount);
            listener.item.put("favcount", listener.adapter.favoriteCount);
            // A count of "1" is taken as the added case. Only then, and only when the post belongs
            // to another user, an ActivityLogTask runs with the current user id, post owner id,
            // user name and "FAV".
            if (listener.adapter.favoriteCount.equals("1")) {
                Toast.makeText(listener.adapter.context.getApplicationContext(), " Added to Favourites", Toast.LENGTH_SHORT).show();
                if (!listener.adapter.userId.equals(listener.postUserId)) {
                    new ActivityLogTask().execute(listener.adapter.userId, listener.postUserId, listener.adapter.userName, "FAV");
                }
            } else {
                Toast.makeText(listener.adapter.context.getApplicationContext(), " Removed from Favourites", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }
    }
}
