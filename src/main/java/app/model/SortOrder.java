/*
 * Sort choices pairing a stored key, returned by value(), with a display label. toString() returns
 * the label, so anything that shows the constant as text, such as an ArrayAdapter, displays the
 * label rather than the constant name.
 */
package app.model;

public enum SortOrder implements Valued<String> {
    TITLE_ASCENDING("title_ascending", "Name"),
    UNREAD_FIRST("unread_first", "Unread first"),
    DATE_DESCENDING("date_descending", "Newest first"),
    DATE_ASCENDING("date_ascending", "Oldest first"),
    BACKGROUND_COLOR_DESCENDING("background_color_descending", "Color");

    private final String value;
    private final String label;

    SortOrder(String value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
