/*
 * Runs the action chosen in the attachment View/Delete dialog. It compares the tapped label with
 * the view and delete strings and either opens the attachment or removes its view from the
 * ConversationActivity. Any other label does nothing.
 */
package co.caldeto.messenger.activity;

import app.callback.IoRunnable;

import th.com.sentsms.messenger.R;

class ItemActionRunnable implements IoRunnable {
	final ItemDialogClickListener dialogListener;
	final int which;

	ItemActionRunnable(ItemDialogClickListener dialogListener, int which) {
		this.dialogListener = dialogListener;
		this.which = which;
	}

	@Override
	public void run() {
		// which is the tapped row's position, so items must hold the labels in the order the
		// dialog shows them.
		if (dialogListener.items.get(which).equals(dialogListener.context.getString(R.string.view))) {
			// View
			dialogListener.menuListener.activity.openAttachment(dialogListener.menuListener.attachment);
		} else if (dialogListener.items.get(which).equals(dialogListener.context.getString(R.string.delete))) {
			// Delete
			dialogListener.menuListener.activity.removeAttachmentView(dialogListener.menuListener.view);
		}
	}
}
