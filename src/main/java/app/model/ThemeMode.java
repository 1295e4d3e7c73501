/*
 * Light or dark theme, each pairing the stored key returned by value() with the style resource of
 * that theme.
 */
package app.model;

import th.com.sentsms.messenger.R;

public enum ThemeMode implements Valued<String> {
    LIGHT("light", R.style.light_theme),
    DARK("dark", R.style.dark_theme);

    private final String value;
    private final int themeStyleRes;

    ThemeMode(String value, int themeStyleRes) {
        this.value = value;
        this.themeStyleRes = themeStyleRes;
    }

    @Override
    public String value() {
        return value;
    }

    public int getThemeStyleRes() {
        return themeStyleRes;
    }
}
