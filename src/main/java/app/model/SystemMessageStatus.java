/*
 * Maps provider status codes to constants and back.
 */
package app.model;

/** Status column of the system SMS provider (Sms.STATUS_*); SENT2 is the other success code. */
public enum SystemMessageStatus {
    NONE(-1),
    SENT(0),
    SENT2(128),
    PENDING(32),
    FAILED(64);

    private final int code;

    SystemMessageStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans all constants. For example, -1 gives NONE, 0 and 128 give the two sent constants, and
     * an unknown code such as 16 returns null.
     */
    public static SystemMessageStatus fromCode(int code) {
        for (SystemMessageStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
