/*
 * Base class for a dropdown menu shown under an anchor view. The constructor inflates the
 * popup_menu layout into a PopupWindow with a transparent background. Subclasses fill listLayout,
 * provide getItemWidth and can call resizeToContent to fix the list's size. show then measures the
 * content, caps its height at the space below the anchor and applies the app font.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.settings.AppState;
import app.util.AppUtils;
import co.caldeto.messenger.activity.BaseActivity;

import th.com.sentsms.messenger.R;

public abstract class PopupMenu {
    View anchorView;
    View contentView;
    LayoutInflater inflater;
    PopupWindow popupWindow;
    /**
     * Read once, when the menu is built; a null typeface leaves the list's default font.
     */
    Typeface typeface = AppState.getFontTypeface();
    int anchorBottom;
    LinearLayout listLayout;

    public PopupMenu(View v) {
        anchorView = v;
        inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup_menu, null);

        popupWindow =  new PopupWindow(contentView);

        listLayout = contentView.findViewById(R.id.popup_menu_listview);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void show() {
        int[] position = new int[2];
        anchorView.getLocationOnScreen(position);
        // For example, an anchor at screen y 300 and 100 px high gives anchorBottom 400.
        anchorBottom = position[1] + anchorView.getHeight();

        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int contentWidth = contentView.getMeasuredWidth();
        final int contentHeight = contentView.getMeasuredHeight();

        DisplayMetrics metrics = AppUtils.getScreenMetrics();
        int screenWidth = metrics.widthPixels;
        // space left below the anchor, keeping a 30dp margin
        int roomBelow = (int) (metrics.heightPixels - anchorBottom - AppUtils.dpToPx(30, contentView.getContext()));

        int height = contentHeight > roomBelow ? roomBelow : contentHeight;
        popupWindow.setWidth(contentWidth);
        popupWindow.setHeight(height);

        if (typeface != null) {
            BaseActivity.applyTypeface(listLayout, typeface);
        }
        popupWindow.showAsDropDown(anchorView);
    }

    /**
     * The parameter hides the field of the same name, so any LinearLayout can be sized. The result
     * is its vertical padding plus the measured height of each child, e.g. 8 + 8 + 48 + 48 + 3 =
     * 115, and its width is getItemWidth plus 4 dp.
     */
    public void resizeToContent(LinearLayout listLayout) {
        int rawHeight = listLayout.getPaddingTop() + listLayout.getPaddingBottom();
        int grossWidth = getItemWidth(listLayout);
        int netWidth = (int) (grossWidth + AppUtils.dpToPx(4, listLayout.getContext()));
        for (int i = 0; i < listLayout.getChildCount(); i++) {
            View container = listLayout.getChildAt(i);
            // A child that holds a title_textview is a menu row and wraps its content. Any other
            // child is treated as a separator, given 1 dp of height, and measured within the same
            // width.
            if (container.findViewById(R.id.title_textview) != null) {
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                container.setLayoutParams(rowParams);
                container.measure(View.MeasureSpec.makeMeasureSpec(netWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                rawHeight = rawHeight + container.getMeasuredHeight();
            } else {
                // separator line, 1dp high
                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(1, container.getContext()));
                container.setLayoutParams(separatorParams);
                container.measure(View.MeasureSpec.makeMeasureSpec(netWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                rawHeight = rawHeight + container.getMeasuredHeight();
            }
        }
        ViewGroup.LayoutParams params = listLayout.getLayoutParams();
        params.width = netWidth;
        params.height = rawHeight;

        listLayout.setLayoutParams(params);
        listLayout.requestLayout();
    }
    /**
     * Returns the pixel width that resizeToContent adds 4 dp to for the whole list.
     */
    public abstract int getItemWidth(LinearLayout listLayout);
}
