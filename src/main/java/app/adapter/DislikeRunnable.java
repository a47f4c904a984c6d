/*
 * Applies a dislike reply held in the adapter's shared response: copies its "count" into the
 * adapter's dislikeCount and into the row's item map under "dislikes", then shows a toast; no view
 * text is changed.
 */
package app.adapter;

import android.widget.Toast;

class DislikeRunnable implements Runnable {
    final DislikeClickListener2 listener;

    DislikeRunnable(DislikeClickListener2 listener) {
        this.listener = listener;
    }

    public void run() {
        try {
            listener.adapter.dislikeCount = listener.adapter.response
                    .getString("count");

            listener.item.put("dislikes", listener.adapter.dislikeCount);

            // Only the exact string "1" gets the disliked toast; "0", "2" or any other count gets
            // the removal toast.
            if (listener.adapter.dislikeCount.equals("1")) {
                Toast.makeText(
                        listener.adapter.appContext.getApplicationContext(),
                        " Disliked", Toast.LENGTH_SHORT).show();
            } else {

                Toast.makeText(
                        listener.adapter.appContext.getApplicationContext(),
                        " Dislike removed!", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }
    }
}
