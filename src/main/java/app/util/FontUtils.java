/*
 * Builds the list of font choices for the font setting.
 */
package app.util;

import java.util.LinkedHashMap;

import app.settings.AppState;

import th.com.sentsms.messenger.R;

/**
 * Fonts offered by the font setting: system font families, opened with Typeface.create.
 */
public class FontUtils {

    /**
     * Display label to family name, in menu order. The first entry's null family is the default
     * font.
     */
    public static LinkedHashMap<String, String> getFontNames() {
        // A new LinkedHashMap is built on every call. Its insertion order fixes the menu order,
        // and the default label is read from resources each time, so it follows the current
        // locale.
        final LinkedHashMap<String, String> fonts = new LinkedHashMap<>();
        fonts.put(AppState.getAppContext().getString(R.string.default_value), null);
        fonts.put("Sans Serif", "sans-serif");
        fonts.put("Sans Serif Light", "sans-serif-light");
        fonts.put("Sans Serif Medium", "sans-serif-medium");
        fonts.put("Sans Serif Condensed", "sans-serif-condensed");
        fonts.put("Serif", "serif");
        fonts.put("Monospace", "monospace");
        fonts.put("Casual", "casual");
        fonts.put("Cursive", "cursive");
        return fonts;
    }
}
