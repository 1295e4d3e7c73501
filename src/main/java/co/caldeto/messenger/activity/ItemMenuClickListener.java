package co.caldeto.messenger.activity;

import android.content.Context;
import android.view.View;

import app.dialog.ListDialog;
import app.settings.Contact;

import java.util.ArrayList;
import java.util.List;

import th.com.sentsms.messenger.R;

/**
 * Opens a View/Delete list dialog for one attachment and its view. ItemActionRunnable matches the
 * labels by text, so changing these strings changes which action runs.
 */
class ItemMenuClickListener implements View.OnClickListener {

	final ConversationActivity activity;
	final Contact attachment;
	final View view;

	ItemMenuClickListener(ConversationActivity activity, Contact attachment, View view) {
		this.activity = activity;
		this.attachment = attachment;
		this.view = view;
	}

	@Override
	public void onClick(View paramView) {
		Context context = activity;

		List<String> items = new ArrayList<>();
		items.add(context.getString(R.string.view));
		items.add(context.getString(R.string.delete));

		ItemDialogClickListener dialogListener = new ItemDialogClickListener(this, items, context);
		ListDialog dialog = new ListDialog(items, dialogListener, null, true, context);
		dialog.show();
	}
}
