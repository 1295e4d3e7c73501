package app.contact.model;

/**
 * Sent MMS info query.
 */
public class GroupEntry extends BaseModel {
    /** message_id */
    public Long messageId;
    /** sent_mms_id */
    public String sentMmsId;
}
