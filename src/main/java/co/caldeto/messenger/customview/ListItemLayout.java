/*
 * Row container that paints itself with the current theme's list-item background when it is built.
 * Each constructor stores the context and calls applyBackground, which loads the light or dark
 * state-list drawable and colors its first two states through the static tint helpers. It then
 * sets that drawable with the background setter the API level allows. The theme mode and color
 * preset are read from AppState in field initializers, so each instance keeps the values current
 * at its construction.
 */
package co.caldeto.messenger.customview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.model.ColorPreset;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.MessengerUtils;

import th.com.sentsms.messenger.R;

@SuppressWarnings("deprecation")
public class ListItemLayout extends RelativeLayout {

    /**
     * Field initializers run after the super constructor and before the rest of the constructor
     * body, so both are set by the time applyBackground runs.
     */
    ThemeMode theme = AppState.getThemeMode();
    ColorPreset colors = AppState.getThemeColor();

    Context context;

    public ListItemLayout(Context context) {
        super(context);

        this.context = context;

        applyBackground();
    }

    public ListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        applyBackground();
    }

    public ListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        applyBackground();
    }

    /**
     * Apply the current theme to the backgrounds
     */
    private void applyBackground() {

        // Any mode other than LIGHT or DARK leaves the inherited background untouched.
        if (ThemeMode.LIGHT.equals(theme)) {
            StateListDrawable itemBackground = (StateListDrawable) ContextCompat.getDrawable(context,
                    R.drawable.list_item_background_light);

            applyLightTint(itemBackground, colors);
            // setBackground exists from API 16; older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackground(itemBackground);
            } else {
                this.setBackgroundDrawable(itemBackground);
            }

        } else if (ThemeMode.DARK.equals(theme)) {

            StateListDrawable itemBackground = (StateListDrawable) ContextCompat.getDrawable(context,
                    R.drawable.list_item_background_dark);

            applyDarkTint(itemBackground, colors);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackground(itemBackground);
            } else {
                this.setBackgroundDrawable(itemBackground);
            }
        }
    }

    /**
     * Sets the scheme's light-mode color on the first two shape drawables
     * of the given StateListDrawable object
     *
     * @param itemBackground The input drawable whose shape backgrounds will be
     *                       colored
     * @param colors         The color scheme to use
     */
    public static void applyLightTint(StateListDrawable itemBackground, ColorPreset colors) {
        // The color is looked up for LIGHT mode, then adjusted for LIGHT mode, and that one value
        // goes to both states, so pressed and normal look alike. The drawable must hold
        // GradientDrawables at state indices 0 and 1, or the casts fail.
        int baseColor = MessengerUtils.getColorForMode(colors, ThemeMode.LIGHT);
        baseColor = MessengerUtils.adjustColorForMode(baseColor, ThemeMode.LIGHT);

        GradientDrawable background =
                (GradientDrawable) MessengerUtils.getStateChild(
                        itemBackground, 0);
        GradientDrawable backgroundPressed =
                (GradientDrawable) MessengerUtils.getStateChild(
                        itemBackground, 1);

        background.setColor(baseColor);
        backgroundPressed.setColor(baseColor);
    }

    /**
     * Same steps as applyLightTint, using the DARK-mode color and adjustment.
     */
    public static void applyDarkTint(StateListDrawable itemBackground, ColorPreset colors) {
        int baseColor = MessengerUtils.getColorForMode(colors, ThemeMode.DARK);
        baseColor = MessengerUtils.adjustColorForMode(baseColor, ThemeMode.DARK);

        GradientDrawable background =
                (GradientDrawable) MessengerUtils.getStateChild(
                        itemBackground, 0);
        GradientDrawable backgroundPressed =
                (GradientDrawable) MessengerUtils.getStateChild(
                        itemBackground, 1);

        background.setColor(baseColor);
        backgroundPressed.setColor(baseColor);
    }


}
