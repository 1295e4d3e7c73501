/*
 * Black or white. ContactsActivity matches an intent extra against these values to choose its list
 * mode.
 */
package app.model;

public enum BasicColor implements Valued<String> {
    BLACK("black"),
    WHITE("white");

    private final String value;

    BasicColor(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }
}
