/*
 * Draws a text field's background from per-theme drawables chosen by enabled, focused and
 * activated state. While the field is enabled and focused or activated, it tints the drawable with
 * the theme colour. The drawable set depends on the theme mode read at construction, while the
 * tint rechecks the mode on each state change.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

import app.settings.AppState;
import app.model.ColorPreset;
import app.model.ThemeMode;

import java.util.HashMap;
import java.util.Map;

import th.com.sentsms.messenger.R;

public class TextFieldBackground extends StateListDrawable
{
    /**
     * Read once when the drawable is built, so later theme colour changes are not seen by this
     * instance.
     */
    ColorPreset palette = AppState.getThemeColor();

    public TextFieldBackground(Context context) {
        int disabled;
        int idle;
        int highlight;
        int border;
        if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
            border = highlight = R.drawable.textfield_activated_light;
            idle = R.drawable.textfield_default_light;
            disabled = R.drawable.textfield_disabled_light;
        } else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
            border = highlight = R.drawable.textfield_activated_light;
            idle = R.drawable.textfield_default_dark;
            disabled = R.drawable.textfield_disabled_dark;
        } else {
            border = highlight = disabled = (idle = 0);
        }

        // StateListDrawable uses the first entry whose states all match, and a minus sign requires
        // the state to be absent, so order decides the result: an enabled unfocused field gets
        // idle here even when activated, and an enabled focused one gets highlight below.
        addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_enabled}, context.getResources().getDrawable(idle));
        addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_enabled}, context.getResources().getDrawable(disabled));
        addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, context.getResources().getDrawable(highlight));
        addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_activated}, context.getResources().getDrawable(border));
        addState(new int[]{android.R.attr.state_enabled}, context.getResources().getDrawable(idle));
        addState(new int[]{-android.R.attr.state_enabled}, context.getResources().getDrawable(disabled));
    }

    /**
     * True when every value in search also occurs in src; a null src gives false and an empty
     * search gives true. Example: src {enabled, focused, pressed} with search {enabled, focused}
     * matches.
     */
    private boolean statesMatch(int[] src, int[] search) {
        if (src == null) {
            return false;
        }

        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        for (int stringIndex=0; stringIndex < src.length; stringIndex++) {
            for (int itemIndex=0; itemIndex < search.length; itemIndex++) {
                if (search[itemIndex] == src[stringIndex]) {
                    map.put(search[itemIndex], true);
                }
            }
        }

        for (int itemIndex=0; itemIndex < search.length; itemIndex++) {
            if (!map.containsKey(search[itemIndex])) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean matches = statesMatch(stateSet, new int[]{android.R.attr.state_enabled, android.R.attr.state_activated}) ||
                statesMatch(stateSet, new int[]{android.R.attr.state_enabled, android.R.attr.state_focused});

        if (matches) {
            if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
                float[] hsv = AppUtils.colorToHsv(palette.getColorValue());
                // Light mode darkens the colour: brightness 0.8 becomes 0.72.
                hsv[2] *= 0.9F;
                setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_ATOP);
            } else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
                float[] hsv = AppUtils.colorToHsv(palette.getColorValue());
                // Dark mode raises saturation by 20% and brightness by 40%, so brightness 0.5
                // becomes 0.7; other modes leave any earlier filter in place.
                hsv[1] *= 1.2F;
                hsv[2] *= 1.4F;
                setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            // Outside those states the tint is removed and a redraw requested, so the plain
            // drawable shows.
            clearColorFilter();
            invalidateSelf();
        }

        // The superclass picks the drawable for the new state and reports whether anything
        // changed.
        return super.onStateChange(stateSet);
    }
}
