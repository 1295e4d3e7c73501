/*
 * Handles the tap on an entry of a message's action list dialog by passing the tapped index and
 * the label list to an ActionSelector run through AppUtils.runSafely.
 */
package app.adapter;

import android.content.DialogInterface;

import app.util.AppUtils;

import java.util.List;

class ActionMenuClickListener implements DialogInterface.OnClickListener {

    final BubbleClickListener bubbleListener;
    /**
     * Same list the dialog shows, so the tapped index selects its label.
     */
    final List actions;

    ActionMenuClickListener(BubbleClickListener bubbleListener, List actions) {
        this.bubbleListener = bubbleListener;
        this.actions = actions;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        AppUtils.runSafely(new ActionSelector(this, which));
    }

}
