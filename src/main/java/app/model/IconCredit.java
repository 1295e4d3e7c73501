/*
 * Single credit entry whose value() is the text shown for the app's icons.
 */
package app.model;

public enum IconCredit implements Valued<String> {
    APP_ICONS("Icons drawn for this app");

    private final String value;

    IconCredit(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }
}
