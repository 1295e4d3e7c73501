/*
 * Plain holder of attachment query criteria, filled by callers; it has no behaviour of its own.
 */
package app.contact.model;

import java.util.Collection;

/**
 * Attachment query: names is the column list (null = all).
 */
public class ContactFilter extends BaseModel {
    public Collection<String> names;
    /** message_id */
    public Long messageId;
    /** message_id IN */
    public Collection<Long> messageIds;
}
