package app.contact.model;

import java.util.Collection;

/**
 * Attachment query: phoneNumbers is the column list (null = all).
 */
public class ContactFilter extends BaseModel {
    public Collection<String> phoneNumbers;
    /** message_id */
    public Long contactId;
    /** message_id IN */
    public Collection<Long> contactIds;
}
