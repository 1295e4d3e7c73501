/*
 * Delivery outcome of a message. getLabel() and value() return the same lowercase string.
 */
package app.model;

public enum DeliveryState implements Valued<String> {
    SUCCESS("success"),
    PENDING("pending"),
    FAILED("failed");

    private final String label;

    DeliveryState(String label) {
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
