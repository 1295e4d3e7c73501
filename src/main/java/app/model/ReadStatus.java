/*
 * Read report kind. getLabel() and value() both return the same lowercase string.
 */
package app.model;

public enum ReadStatus implements Valued<String> {
    READ("read"),
    DELETED_WITHOUT_BEING_READ("deleted_without_being_read");

    private final String label;

    ReadStatus(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String value() {
        return label;
    }
}
