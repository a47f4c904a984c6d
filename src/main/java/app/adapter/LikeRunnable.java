/*
 * Does for likes what the favourite handler does for favourites: it reads "count" from the
 * adapter's shared response into likeCount, the row's like count view and the item map's "likes".
 * It toasts "Liked" or "Unliked" and logs a LIKE activity for another user's post.
 */
package app.adapter;

import android.widget.Toast;

import com.pelderio.helper.ActivityLogTask;

class LikeRunnable implements Runnable {
    final LikeClickListener2 listener;

    LikeRunnable(LikeClickListener2 listener) {
        this.listener = listener;
    }

    /**
     * Writes the count to the view text and the item map, which getView reads whenever it rebinds
     * the row.
     */
    public void run() {
        try {
            listener.adapter.likeCount = listener.adapter.response.getString("count");
            listener.holder.likeCountView.setText("" + listener.adapter.likeCount);
            listener.item.put("likes", listener.adapter.likeCount);
            // The decision rests on the count string alone, so only "1" counts as a fresh like; an
            // exception from a missing key or null field skips every later step.
            if (listener.adapter.likeCount.equals("1")) {
                Toast.makeText(listener.adapter.appContext.getApplicationContext(), "Liked",
                        Toast.LENGTH_SHORT).show();
                if (!listener.adapter.userId.equals(listener.postUserId)) {
                    new ActivityLogTask().execute(listener.adapter.userId, listener.postUserId,
                            listener.adapter.userName, "LIKE");
                }
            } else {
                Toast.makeText(listener.adapter.appContext.getApplicationContext(), "Unliked",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }
}
