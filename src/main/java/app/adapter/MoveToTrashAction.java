/*
 * Confirmed action for moving one message to trash from the bubble menu; it reaches the tapped
 * message through the selector and menu listener and passes it to moveToTrash.
 */
package app.adapter;

import app.callback.IoRunnable;

class MoveToTrashAction implements IoRunnable {

    final ActionSelector selector;

    MoveToTrashAction(ActionSelector selector) {
        this.selector = selector;
    }

    @Override
    public void run() {
        final BubbleClickListener bubbleListener = this.selector.menuListener.bubbleListener;
        bubbleListener.adapter.moveToTrash(bubbleListener.message);
    }

}
