/*
 * Represents one row of the message table, and MessageDao reads and writes it through its read*,
 * is* and get* accessors. The key messageId is shared by getId, readMessageId, setId and
 * assignMessageId. setPriority, getPriority, getTitle, setTitle, setSortOrder and getColor do not
 * use fields of the message; they act on the Conversation held in thread. MessageDao.readEntity
 * sets neither thread nor attachments, so a freshly loaded message has thread null and an empty
 * attachments list.
 */
package app.contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class Message2 extends AbstractRecord{

    public boolean deleted;

    public boolean read;

    /** Not-null value. */
    public Date date;

    public String contactName;

    /** Not-null value. */
    public String text;

    /**
     * Stays null until set or assigned after an insert; MessageDao binds it only when it is
     * non-null.
     */
    public Long messageId;

    public boolean locked;

    /** Not-null value. */
    public long conversationId;

    /**
     * Has no not-null note, but MessageDao calls getTime on it without a check, so it must be set
     * before a write.
     */
    public Date lastUpdateDate;

    /** Not-null value. */
    public String serviceType;

    /** Not-null value. */
    public String status;

    /**
     * Nullable; MessageDao leaves the folder_id slot NULL when this is null.
     */
    public Long folderId;

    public String simSerialNumber;

    /**
     * Neither constructor nor MessageDao fills this list; each instance starts with its own empty
     * ArrayList.
     */
    public Collection<Attachment> attachments = new ArrayList<>();

    /** Not-null value. */
    public String phoneNumber;

    /** Not-null value. */
    public String type;

    
    /**
     * Must be set before setPriority, getTitle, setTitle, setSortOrder, getColor or getPriority. Each
     * of these reads or writes its fields and throws NullPointerException while it is null.
     */
    public Conversation thread;

    public Message2() {
    }

    /**
     * The parameters follow the message table's column order, which MessageDao.readEntity relies
     * on; phoneNumber receives the phone_number_without_formatting_characters column.
     */
    public Message2(Long messageId, long conversationId, Long folderId, String phoneNumber, String contactName, String text, String type, String status, String serviceType, boolean locked, boolean deleted, boolean read, Date date, String simSerialNumber, Date lastUpdateDate) {
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.folderId = folderId;
        this.phoneNumber = phoneNumber;
        this.contactName = contactName;
        this.text = text;
        this.type = type;
        this.status = status;
        this.serviceType = serviceType;
        this.locked = locked;
        this.deleted = deleted;
        this.read = read;
        this.date = date;
        this.simSerialNumber = simSerialNumber;
        this.lastUpdateDate = lastUpdateDate;
    }

    @Override
    public String getName() {
        return text;
    }

    @Override
    public Long getId() {
        return messageId;
    }

    @Override
	public void setId(Long key) {
		this.messageId = key;
	}

    @Override
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public void setLastUpdateDate(Date date) {
        this.lastUpdateDate = date;
    }

    @Override
    public void setPriority(Integer value) {
        // Writes through to the linked Conversation, so messages sharing one thread object see
        // each other's changes.
        thread.priority=value;
    }

    @Override
    public String getTitle() {
        return thread.color;
    }

    @Override
    public void setTitle(String name) {
        thread.color = name;
    }

    /**
     * AbstractRecord callers get the message's date field as its creation date.
     */
    @Override
    public Date getCreatedDate() {
        return date;
    }

    @Override
    public Long getFolderId() {
        return folderId;
    }

    @Override
    public void setSortOrder(Integer sortOrder) {
        thread.orderOfColor = sortOrder;
    }

    @Override
    public Integer getColor() {
        return thread.orderOfColor;
    }

    @Override
    public Integer getPriority() {
        return thread.priority;
    }

    public void assignMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getContactName() {
        return contactName;
    }

    public long getConversationId() {
        return conversationId;
    }

    public Date readDate() {
        return date;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public Long readFolderId() {
        return folderId;
    }

    public Date readLastUpdateDate() {
        return lastUpdateDate;
    }

    public boolean isLocked() {
        return locked;
    }

    public Long readMessageId() {
        return messageId;
    }

    /** Not-null value. */
    public String readPhoneNumber() {
        return phoneNumber;
    }

    public boolean isRead() {
        return read;
    }

    /** Not-null value. */
    public String readServiceType() {
        return serviceType;
    }

    public String readSimSerialNumber() {
        return simSerialNumber;
    }

    /** Not-null value. */
    public String readStatus() {
        return status;
    }

    /** Not-null value. */
    public String readText() {
        return text;
    }

    /** Not-null value. */
    public String readType() {
        return type;
    }

}
