/*
 * Popup menu whose rows pair an image with the text of each key of an insertion-ordered map. It
 * adds the rows to the inherited listLayout with dividers between them, then calls
 * resizeToContent, and it overrides getItemWidth to measure those rows. Taps go through
 * ItemClickListener and ItemSelectRunnable, which look up the row's key in items by index and
 * report it to the callback.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.Callback;
import app.model.ColorPreset;
import app.settings.AppState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import th.com.sentsms.messenger.R;

public class ImageMenu<T> extends PopupMenu {
	/**
	 * Keys in map order; a row's index in this list is the position its click listener reports.
	 */
	List<T> items;
	
	public ImageMenu(View anchor, LinkedHashMap<T, Drawable> images, Callback<T> callback) {
		this(anchor, images, callback, AppState.getThemeColor());
	}
	
	public ImageMenu(View anchor, LinkedHashMap<T, Drawable> images, Callback<T> callback, ColorPreset theme) {
        super(anchor);
        
        items = new ArrayList<T>(images.keySet());
        for (int i = 0; i < items.size(); i++) {
            View itemLayout = inflater.inflate(R.layout.popup_menu_item_with_image, null);
            
            //set text and image
            TextView textView = (TextView) itemLayout.findViewById(R.id.title_textview);
            ImageView imageView = (ImageView) itemLayout.findViewById(R.id.imageview);
            textView.setText(items.get(i).toString());
            imageView.setImageDrawable(images.get(items.get(i)));
            
            itemLayout.setOnClickListener(new ItemClickListener(this, callback, i));
            listLayout.addView(itemLayout);

            // Dividers go only between rows: three items add item, divider, item, divider, item.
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
            // Divider children have no title view, so only item rows count toward the width.
            if (textView != null) {
                // measure(0, 0) passes unspecified specs in both directions, giving each view its
                // natural size.
                textView.measure(0, 0);
                int width = textView.getMeasuredWidth();
                View imageView = child.findViewById(R.id.imageview);
                imageView.measure(0, 0);
                // A row's width is its text plus its image, e.g. 200 + 48 = 248. The widest row
                // wins, and the result is capped at the screen width.
                width += imageView.getMeasuredWidth();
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
