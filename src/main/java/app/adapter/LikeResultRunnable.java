/*
 * Main-thread step after a like request. It takes "count" from the adapter's response, shows it in
 * the row's like count view, keeps it under "likes" in the item and shows a toast.
 */
package app.adapter;

import android.widget.Toast;

import com.pelderio.helper.ActivityLogTask;

/**
 * Applies the like count to the view and the item, which getView reads when the row is bound
 * again.
 */
class LikeResultRunnable implements Runnable {

    final LikeClickListener listener;

    LikeResultRunnable(LikeClickListener likeClickListener) {
        listener = likeClickListener;
    }
    @Override

    public void run() {
        // A missing response or count aborts silently through the empty catch.
        try {

            listener.adapter.likeCount = listener.adapter.response.getString("count");
            listener.holder.likeCount.setText("" + listener.adapter.likeCount);
            listener.item.put("likes", listener.adapter.likeCount);
            // "1" is treated as liked. An activity entry of type "LIKE" is logged only when the
            // liker is not the post owner, so self-likes go unlogged; any other count toasts
            // "Unliked".
            if (listener.adapter.likeCount.equals("1")) {
                Toast.makeText(listener.adapter.context.getApplicationContext(), "Liked", Toast.LENGTH_SHORT).show();
                if (!listener.adapter.userId.equals(listener.postUserId)) {
                    new ActivityLogTask().execute(listener.adapter.userId, listener.postUserId, listener.adapter.userName, "LIKE");
                }
            } else {
                Toast.makeText(listener.adapter.context.getApplicationContext(), "Unliked", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }
    }
}
