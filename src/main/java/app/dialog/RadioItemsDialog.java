/*
 * Dialog listing a collection as radio rows in a RecyclerView, with an optional title and optional
 * OK and Cancel buttons. showButtons decides whether the button bar is shown. It is also passed to
 * RadioAdapter as keepOpen, deciding whether a row tap leaves the dialog open. A tap always
 * records the selection in the adapter and reports it to the callback. OK reports the adapter's
 * selection again, sets confirmed and dismisses; Cancel dismisses without setting it.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.callback.Callback;
import app.settings.AppState;
import app.util.AppUtils;

import java.util.Collection;

import th.com.sentsms.messenger.R;

public class RadioItemsDialog<T> extends BaseDialog {

	RelativeLayout buttonsLayout;
	Button okButton;
	Button cancelButton;
	ViewGroup titleLayout;
	RecyclerView itemsList;
	Collection<T> items;
	Callback<T> callback;
	String title;
    T selected;
    boolean showButtons;
    RadioAdapter<T> adapter;
    /**
     * Set only by the OK button and never cleared here, so it stays true if the same dialog is
     * shown again.
     */
    boolean confirmed;

	public RadioItemsDialog(Collection<T> items, Callback<T> callback, String title, T selected, boolean showButtons, Context context) {
		super(context);
		this.items = items;
		this.callback = callback;
		this.title = title;
        this.selected = selected;
        this.showButtons = showButtons;
	}

    @Override
    protected void bindViews() {
        titleLayout = (ViewGroup) findViewById(R.id.dialog_title_layout);
        itemsList = (RecyclerView) findViewById(R.id.items_dialog_listview);
        buttonsLayout = (RelativeLayout) findViewById(R.id.buttons_relativelayout);
        okButton = (Button) findViewById(R.id.ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
    }

	public boolean isConfirmed() {
		return confirmed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // This call runs bindViews, so the view fields are set from here on.
        super.createLayout(savedInstanceState, R.layout.radio_items_dialog);

        if (!showButtons) {
			buttonsLayout.setVisibility(View.GONE);
		}

		//init items
		itemsList.setLayoutManager(new LinearLayoutManager(getContext()));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmed = true;
				callback.onResult(adapter.getSelected());
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		//init title
        if (title != null) {
			TextView titleTextView = (TextView) findViewById(R.id.dialog_title_textview);
			titleTextView.setText(title);
		} else {
			// A null title hides the whole title bar instead of showing empty text.
			RelativeLayout titleRelativeLayout = (RelativeLayout) findViewById(R.id.dialog_title_relativelayout);
			titleRelativeLayout.setVisibility(View.GONE);
		}

		//set adapter
        adapter = new RadioAdapter<T>(items, callback, this, selected, showButtons);
        itemsList.setAdapter(adapter);

		//calculate size
		titleLayout.measure(0, 0);
		// Together with the title measure above, these unspecified measures give natural heights,
		// which are summed with 32 dp of extra space. For example, 60 + 300 + 64 (32 dp at density
		// 2) + 50 = 474 pixels.
		itemsList.measure(0, 0);
		buttonsLayout.measure(0, 0);

		int totalHeight = (int) (titleLayout.getMeasuredHeight() + itemsList.getMeasuredHeight() + AppUtils.dpToPx(32.0F, getContext()) + buttonsLayout.getMeasuredHeight());
		int screenHeight = AppUtils.getScreenMetrics().heightPixels;
		// The window takes that exact height only when the content is shorter than the screen.
		// Otherwise the wrap-content layout set in onContentChanged stays.
		if (totalHeight < screenHeight) {
			DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
			int width;
			int height;
			int ori = getContext().getResources().getConfiguration().orientation;
			if (ori == Configuration.ORIENTATION_PORTRAIT) {
				// Width follows the same six-sevenths rule as BaseDialog.onContentChanged.
				width = screenWidth * 6 / 7;
				height = totalHeight;
			} else {
				width = screenHeight * 6 / 7;
				height = totalHeight;
			}
			getWindow().setLayout(width, height);
		}
	}

    /**
     * Adapter behind the list; it keeps the current choice in selected, which the dialog's OK
     * button reads through getSelected.
     */
    public static class RadioAdapter<T> extends BaseListAdapter<T> {
        Callback<T> callback;
        RadioItemsDialog dialog;
        T selected;
        LayoutInflater inflater;
        /**
         * Copy of the dialog's showButtons: when false, a tap dismisses the dialog.
         */
        boolean keepOpen;
        Typeface typeface = AppState.getFontTypeface();

        public RadioAdapter(Collection<T> items, Callback<T> listener, RadioItemsDialog dialog, T selected, boolean keepOpen) {
            super(items, R.layout.dialog_radio_item, dialog.getContext());
            this.callback = listener;
            this.dialog = dialog;
            this.selected = selected;
            inflater = (LayoutInflater) dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.keepOpen = keepOpen;
        }

        public T getSelected() {
			return selected;
		}

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.dialog_radio_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {
            ViewHolder holder = (ViewHolder) h;
            RadioButton radioButton = holder.radioButton;
            if (typeface != null) {
                radioButton.setTypeface(typeface);
            }
            radioButton.setText(items.get(position).toString());
            // Matching is by equals. selected is then replaced with the list's own instance, so
            // getSelected returns that instance.
            if (selected != null && selected.equals(items.get(position))) {
				radioButton.setChecked(true);
                selected = items.get(position);
			} else {
				radioButton.setChecked(false);
			}
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap reports at once, even when OK will report again.
                    // notifyDataSetChanged then rebinds every row, clearing the old check so only
                    // this row stays checked.
                    selected = items.get(position);
                    callback.onResult(items.get(position));
                    notifyDataSetChanged();
                    if (!keepOpen) {
                    	dialog.dismiss();
                    }
                }
            });
        }

        /**
         * Holds the row view and its radio button so binding does not look them up again.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public RadioButton radioButton;

            ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.radioButton = (RadioButton) itemView.findViewById(R.id.dialog_item_radiobutton);
            }
        }
    }
}
