/*
 * Carries out the choice from a message bubble's action list. The label at the tapped index is
 * compared with localized strings, so the list must be built from the same string resources.
 * Resend, copy, forward and restore go straight to the adapter for the tapped message. Move to
 * trash and delete first show a confirmation whose IoRunnable does the work. A label matching none
 * of them does nothing.
 */
package app.adapter;

import app.callback.IoRunnable;
import app.util.AppUtils;

import th.com.sentsms.messenger.R;

class ActionSelector implements IoRunnable {

    final ActionMenuClickListener menuListener;
    final int which;

    ActionSelector(ActionMenuClickListener menuListener, int which) {
        this.menuListener = menuListener;
        this.which = which;
    }

    @Override
    public void run() {
        final BubbleClickListener bubbleListener = this.menuListener.bubbleListener;
        // The label is read again in each branch; a resend entry, when present, sits at index 0
        // ahead of the adapter's menu labels.
        if (((String) menuListener.actions.get(which)).equals(bubbleListener.adapter.context
                .getString(R.string.resend))) {
            bubbleListener.adapter.resendMessage(bubbleListener.message);
        } else if (((String) menuListener.actions.get(which)).equals(
                bubbleListener.adapter.context.getString(R.string.copy))) {
            bubbleListener.adapter.copyText(bubbleListener.message.text);
        } else if (((String) menuListener.actions.get(which)).equals(
                bubbleListener.adapter.context.getString(R.string.forward))) {
            bubbleListener.adapter.forwardMessage(bubbleListener.message);
        } else if (((String) menuListener.actions.get(which)).equals(
                bubbleListener.adapter.context.getString(R.string.move_to_trash))) {
            AppUtils.showDialog(R.string.delete_message_confirmation, new MoveToTrashAction(this),
                    bubbleListener.adapter.conversationActivity);
        } else if (((String) menuListener.actions.get(which)).equals(
                bubbleListener.adapter.context.getString(R.string.delete))) {
            AppUtils.showDialog(R.string.delete_message_permanently_confirmation,
                    new DeletePermanentlyAction(this), bubbleListener.adapter.conversationActivity);
        } else if (((String) menuListener.actions.get(which)).equals(
                bubbleListener.adapter.context.getString(R.string.restore))) {
            bubbleListener.adapter.restoreMessage(bubbleListener.message);
        }
    }

}
