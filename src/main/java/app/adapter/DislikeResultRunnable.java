/*
 * Runs on the main thread after a dislike request. It copies the reply's "count" into the
 * adapter's dislikeCount and into the row item's "dislikes" entry. It then toasts "Disliked" when
 * the count is "1" and "Dislike removed!" for any other value.
 */
package app.adapter;

import android.widget.Toast;

class DislikeResultRunnable implements Runnable {
    final DislikeClickListener listener;

    DislikeResultRunnable(DislikeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // A null response or a missing "count" throws here and is swallowed, so the item is not
        // changed and no toast appears.
        try {
            listener.adapter.dislikeCount = listener.adapter.response.getString("count");
            listener.item.put("dislikes", listener.adapter.dislikeCount);
            if (listener.adapter.dislikeCount.equals("1")) {
                Toast.makeText(listener.adapter.context.getApplicationContext(), " Disliked", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(listener.adapter.context.getApplicationContext(), " Dislike removed!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
        }
    }
}
