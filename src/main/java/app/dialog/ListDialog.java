/*
 * Shows a RecyclerView of strings in the radio_items_dialog layout with its button row hidden. On
 * a tap, ListAdapter dismisses the dialog and then calls the listener with the row index, so the
 * listener meets a closed dialog and may show it again, as FolderDialog does. The items list is
 * kept by reference and read when the adapter is built in onCreate, so rows added after
 * construction but before onCreate also show.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;

import java.util.List;

import th.com.sentsms.messenger.R;

/**
 * Plain list of labels. A tap closes the dialog and hands the row's index to the listener; with
 * compactTitle a long title (such as a message text) is cut to three lines.
 */
public class ListDialog extends BaseDialog {

	RecyclerView itemsList;
	List<String> items;
	/**
	 * Not final, so a subclass can set it after the constructor; it is read only when a row is
	 * tapped.
	 */
	DialogInterface.OnClickListener listener;
	String title;
	boolean compactTitle;

	public ListDialog(List<String> items, DialogInterface.OnClickListener listener, Context context) {
		// A null title hides the whole title bar in onCreate.
		this(items, listener, null, false, context);
	}

	public ListDialog(List<String> items, DialogInterface.OnClickListener listener, String title, Context context) {
		this(items, listener, title, false, context);
	}

	public ListDialog(List<String> items, DialogInterface.OnClickListener listener, String title, boolean compactTitle, Context context) {
		super(context);
		this.items = items;
		this.listener = listener;
		this.title = title;
		this.compactTitle = compactTitle;
	}

	@Override
	protected void bindViews() {
		itemsList = (RecyclerView) findViewById(R.id.items_dialog_listview);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.createLayout(savedInstanceState, R.layout.radio_items_dialog);
		// The button row is hidden because tapping a row both picks and closes.
		findViewById(R.id.buttons_relativelayout).setVisibility(View.GONE);

		if (title != null) {
			TextView titleTextView = (TextView) findViewById(R.id.dialog_title_textview);
			titleTextView.setText(title);
			// compactTitle takes effect only when a title is present.
			if (compactTitle) {
				titleTextView.setMaxLines(3);
				titleTextView.setEllipsize(TextUtils.TruncateAt.END);
			}
		} else {
			RelativeLayout titleRelativeLayout = (RelativeLayout) findViewById(R.id.dialog_title_relativelayout);
			titleRelativeLayout.setVisibility(View.GONE);
		}

		itemsList.setLayoutManager(new LinearLayoutManager(getContext()));
		itemsList.setAdapter(new ListAdapter(items, this));
	}

	static class ListAdapter extends BaseListAdapter<String> {
		ListDialog dialog;

		ListAdapter(List<String> items, ListDialog dialog) {
			super(items, R.layout.dialog_list_item, dialog.getContext());
			this.dialog = dialog;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflates the row through the adapter's inflater field, with the same layout id given
			// to super.
			View view = inflater.inflate(R.layout.dialog_list_item, parent, false);
			// An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			super.onBindViewHolder(holder, position);
			TextView itemText = (TextView) holder.itemView.findViewById(R.id.dialog_item_textview);
			itemText.setText(items.get(position));
			// The listener receives the position captured when this row was bound.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing before calling the listener lets the listener call show() again
					// without the dismissal undoing it.
					dialog.dismiss();
					dialog.listener.onClick(dialog, position);
				}
			});
		}
	}
}
