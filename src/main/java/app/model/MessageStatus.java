/*
 * Final status of a sent message, each with the lowercase string that value() returns.
 */
package app.model;

public enum MessageStatus implements Valued<String> {
    DELIVERED("delivered"),
    FORWARDED("forwarded"),
    REJECTED("rejected"),
    UNREACHABLE("unreachable"),
    FAILED("failed");

    private final String value;

    MessageStatus(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }
}
