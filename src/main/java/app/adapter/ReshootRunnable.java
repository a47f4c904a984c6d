/*
 * Copies the "count" of the adapter's shared response into reshootCount, the row's item map under
 * "reshoot" and its reshoot count view, with no toast.
 */
package app.adapter;

class ReshootRunnable implements Runnable {
    final ReshootClickListener2 listener;

    ReshootRunnable(ReshootClickListener2 listener) {
        this.listener = listener;
    }

    public void run() {
        try {
            listener.adapter.reshootCount = listener.adapter.response
                    .getString("count");
            listener.item.put("reshoot", listener.adapter.reshootCount);
            listener.holder.reshootCountView.setText(listener.adapter.reshootCount);
        } catch (Exception e) {
        }
    }

}
