package app.contact.model;

import java.util.Collection;

/**
 * Conversation query: phoneNumbers is the column list (null = all), the rest are filters.
 */
public class ContactQuery extends BaseModel {
    public Collection<String> phoneNumbers;
    /** conversation_id */
    public Long contactId;
    /** conversation_id IN */
    public Collection<Long> groupIds;
    /** search text on name or number */
    public String accountName;
    /** only conversations with a contact name */
    public boolean visible;
    /** LIKE on the normalized number */
    public String sortKey;
    /** exact normalized number */
    public String photoUri;
    /** normalized number IN */
    public Collection<String> emails;
    /** order by contact name */
    public boolean deleted;

    public Collection<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(Collection<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public Long getContactId() {
        return contactId;
    }

    public Collection<Long> getGroupIds() {
        return groupIds;
    }

    public String getAccountName() {
        return accountName;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public Collection<String> getEmails() {
        return emails;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
