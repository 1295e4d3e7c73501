/*
 * Popup menu of radio rows, one per list item labeled with its toString, with dividers between
 * rows. The constructor checks the row equal to selected and remembers its button in
 * checkedButton. RadioSelectRunnable later moves the check and updates that field, because these
 * buttons are not joined into any group here. getItemWidth measures each row as text plus radio
 * button.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.callback.Callback;

import java.util.List;

import th.com.sentsms.messenger.R;

public class RadioMenu<T> extends PopupMenu {
	/**
	 * The one checked button the menu tracks; it stays null when no item equals selected.
	 */
	RadioButton checkedButton;
	
    public RadioMenu(View anchor, List<T> items, Callback<T> callback, T selected) {
        super(anchor);
        for (int i = 0; i < items.size(); i++) {
            View itemLayout = inflater.inflate(R.layout.popup_menu_item_with_radiobutton, null);
            
            //set text
            TextView textView = (TextView) itemLayout.findViewById(R.id.title_textview);
            RadioButton radioButton = (RadioButton) itemLayout.findViewById(R.id.radiobutton);
            textView.setText(items.get(i).toString());
            
            //select
            if (items.get(i).equals(selected)) {
            	radioButton.setChecked(true);
            	checkedButton = radioButton; 
            }
            
            //add listener
            RadioClickListener<T> listener = new RadioClickListener<T>(this, callback, items, i, radioButton);
            itemLayout.setOnClickListener(listener);
            // The same listener goes on both the row and its button, so a tap on either selects
            // the item.
            radioButton.setOnClickListener(listener);
            listLayout.addView(itemLayout);

            if (i < items.size() - 1) {
                View divLayout = inflater.inflate(R.layout.divider, null);
                listLayout.addView(divLayout);
            }
        }
        resizeToContent(listLayout);
    }

	@Override
	public int getItemWidth(LinearLayout container) {
		Context context = container.getContext();
		int maxWidth = 0;
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            child.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            View textView = child.findViewById(R.id.title_textview);
            // Divider children lack a title view and are skipped. A row counts its text plus its
            // button width; the widest row wins, capped at the screen width.
            if (textView != null) {
                textView.measure(0, 0);
                int width = textView.getMeasuredWidth();
                View radioButton = child.findViewById(R.id.radiobutton);
                radioButton.measure(0, 0);
                width += radioButton.getMeasuredWidth();
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (maxWidth > screenWidth) {
            maxWidth = screenWidth;
        }
        return maxWidth;
	}
}
