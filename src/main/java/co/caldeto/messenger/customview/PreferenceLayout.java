/*
 * RelativeLayout subclass with no added behavior; each of its three constructors passes its
 * arguments straight to RelativeLayout.
 */
package co.caldeto.messenger.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PreferenceLayout extends RelativeLayout {

    public PreferenceLayout(Context context) {
        super(context);
    }

    public PreferenceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
