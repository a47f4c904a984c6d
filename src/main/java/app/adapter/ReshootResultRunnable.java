/*
 * Main-thread step after a reshoot request. It copies "count" from the adapter's response into
 * reshootCount, the item's "reshoot" entry and the row's reshoot count view. A missing reply or
 * count throws at getString and leaves all three unchanged.
 */
package app.adapter;

class ReshootResultRunnable implements Runnable {

    final ReshootClickListener listener;

    ReshootResultRunnable(ReshootClickListener reshootClickListener) {
        this.listener = reshootClickListener;
    }

    @Override

    public void run() {
        try {

            listener.adapter.reshootCount = listener.adapter.response.getString("count");
            listener.item.put("reshoot", listener.adapter.reshootCount);
            listener.holder.reshootCount.setText(listener.adapter.reshootCount);

        } catch (Exception e) {
        }
    }
}
