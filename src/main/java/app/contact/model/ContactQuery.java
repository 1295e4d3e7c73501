/*
 * Mutable holder of conversation query criteria with public fields and plain accessors. Setting a
 * field and calling its setter have the same effect. Only names has a setter, so the other
 * criteria are assigned directly. Nothing here combines or checks the criteria against each other.
 */
package app.contact.model;

import java.util.Collection;

/**
 * Conversation query: names is the column list (null = all), the rest are filters.
 */
public class ContactQuery extends BaseModel {
    public Collection<String> names;
    /** conversation_id */
    public Long conversationId;
    /** conversation_id IN */
    public Collection<Long> conversationIds;
    /** search text on name or number */
    public String query;
    /** only conversations with a contact name */
    public boolean namedOnly;
    /** LIKE on the normalized number */
    public String partialNumber;
    /** exact normalized number */
    public String number;
    /** normalized number IN */
    public Collection<String> numbers;
    /** order by contact name */
    public boolean orderByName;

    public Collection<String> getNames() {
        return names;
    }

    /**
     * Stores the caller's collection itself, not a copy, so later changes the caller makes to it
     * show through.
     */
    public void setNames(Collection<String> names) {
        this.names = names;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public Collection<Long> getConversationIds() {
        return conversationIds;
    }

    public String getQuery() {
        return query;
    }

    public boolean isNamedOnly() {
        return namedOnly;
    }

    public String getPartialNumber() {
        return partialNumber;
    }

    public String getNumber() {
        return number;
    }

    public Collection<String> getNumbers() {
        return numbers;
    }

    public boolean isOrderByName() {
        return orderByName;
    }
}
