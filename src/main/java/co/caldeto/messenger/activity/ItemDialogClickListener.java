/*
 * Click handler for the attachment View/Delete list. It keeps the menu listener, labels and
 * context, and on a tap passes the row position to an ItemActionRunnable run through
 * AppUtils.runSafely.
 */
package co.caldeto.messenger.activity;

import android.content.Context;
import android.content.DialogInterface;

import app.util.AppUtils;

import java.util.List;

class ItemDialogClickListener implements DialogInterface.OnClickListener {

	final ItemMenuClickListener menuListener;
	final List items;
	final Context context;

	ItemDialogClickListener(ItemMenuClickListener menuListener, List items, Context context) {
		this.menuListener = menuListener;
		this.items = items;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppUtils.runSafely(new ItemActionRunnable(this, which));
	}
}
