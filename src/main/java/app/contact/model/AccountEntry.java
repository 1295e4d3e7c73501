package app.contact.model;

/**
 * MMS download notification query.
 */
public class AccountEntry extends BaseModel {
    /** message_id */
    public Long messageId;
    /** content_location */
    public String contentLocation;
    /** download_status */
    public String downloadStatus;
    /** newest first */
    public boolean newestFirst;
}
