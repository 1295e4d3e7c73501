package co.caldeto.messenger.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.f_2;

/**
 * Only forwards the three standard view constructors and adds no behavior.
 */
public class ColoredButton extends f_2 {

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
