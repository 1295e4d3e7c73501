/*
 * SMS or MMS. MessageInfoDialog shows MMS only when serviceType equals MMS.value().
 */
package app.model;

public enum MessageType implements Valued<String> {
    SMS("sms"),
    MMS("mms");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }
}
