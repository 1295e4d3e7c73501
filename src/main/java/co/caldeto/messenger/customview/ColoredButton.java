/*
 * Plain Button subclass that adds no behavior; each of its three constructors passes its arguments
 * straight to Button.
 */
package co.caldeto.messenger.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ColoredButton extends Button {

    public ColoredButton(Context context) {
        super(context);
    }

    public ColoredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColoredButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
