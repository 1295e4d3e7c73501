/*
 * Maps provider box codes to constants in both directions.
 */
package app.model;

/** Box of a message in the system SMS/MMS provider; code = Sms.MESSAGE_TYPE_* / Mms.MESSAGE_BOX_*. */
public enum SystemMessageBox {
    INBOX(1),
    SENT(2),
    DRAFT(3),
    OUTBOX(4),
    FAILED(5);

    private final int code;

    SystemMessageBox(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear scan over the five constants. Any code outside 1 to 5, such as 0, returns null, so
     * callers must check the result.
     */
    public static SystemMessageBox fromCode(int code) {
        for (SystemMessageBox box : values()) {
            if (box.code == code) {
                return box;
            }
        }
        return null;
    }
}
