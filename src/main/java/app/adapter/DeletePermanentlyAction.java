/*
 * Confirmed action for a permanent delete from the bubble menu; it reaches the tapped message
 * through the selector and menu listener and passes it to deleteMessage.
 */
package app.adapter;

import app.callback.IoRunnable;

class DeletePermanentlyAction implements IoRunnable {

    final ActionSelector selector;

    DeletePermanentlyAction(ActionSelector selector) {
        this.selector = selector;
    }

    @Override
    public void run() {
        final BubbleClickListener bubbleListener = this.selector.menuListener.bubbleListener;
        bubbleListener.adapter.deleteMessage(bubbleListener.message);
    }

}
