package app.contact.model;

/**
 * MMS download notification query.
 */
public class AccountEntry extends BaseModel {
    /** message_id */
    public Long contactId;
    /** content_location */
    public String name;
    /** download_status */
    public String number;
    /** newest first */
    public boolean active;
}
