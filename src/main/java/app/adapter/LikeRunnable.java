package app.adapter;

import android.widget.Toast;

import com.pelderio.helper.ActivityLogTask;

class LikeRunnable implements Runnable {
    final LikeClickListener listener;

    LikeRunnable(LikeClickListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the count to the view text, the item map and the view tag. getView restores the tag
     * value whenever it rebinds this view.
     */
    public void run() {
        try {
            listener.adapter.likeCount = listener.adapter.response.getString("count");
            listener.holder.likeCountView.setText("" + listener.adapter.likeCount);
            listener.item.put("likes", listener.adapter.likeCount);
            listener.holder.likeCountView.setTag("" + listener.adapter.likeCount);
            // A count of "1" means liked. Activity is logged only for another user's post. Any
            // exception is ignored without a toast.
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
