/*
 * Holds one row of the blocked_message table. BlockedMessageDao rebuilds instances through the
 * six-argument constructor and binds them back through getName3, getPhoneNumber, getText, getDate
 * and getLastUpdateDateValue.
 */
package app.contact;

import java.util.Date;

public class BlockedMessage extends AbstractEntity {

	public Long blockedMessageId;
	public String name;
	public String phoneNumber;
	public String text;
	public Date date;
	public Date lastUpdateDate;

    public BlockedMessage() {
    }

	@Override
	public void setId(Long id) {
		// Writes the same field as updateBlockedMessageId, which BlockedMessageDao calls after an
		// insert.
		blockedMessageId=id;
	}

	public void updateBlockedMessageId(Long blockedMessageId){
		this.blockedMessageId = blockedMessageId;
	}

	@Override
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public Long getBlockedMessageId() {
		return blockedMessageId;
	}

    public Date getDate() {
		return date;
	}
    
    /**
     * Returns the same field as getLastUpdateDate and is the getter the DAO binds.
     */
    public Date getLastUpdateDateValue() {
		return lastUpdateDate;
	}
    
    /**
     * Returns the name field, which is the value BlockedMessageDao binds to the nullable name
     * column.
     */
    public String getName3() {
		return name;
	}
    
    public String getPhoneNumber() {
		return phoneNumber;
	}
    
    public String getText() {
		return text;
	}

    public BlockedMessage(Long blockedMessageId, String name, String phoneNumber, String text, Date date, Date lastUpdateDate) {
        this.blockedMessageId = blockedMessageId;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.text = text;
        this.date = date;
        this.lastUpdateDate = lastUpdateDate;
    }

	@Override
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	@Override
	public Long getId() {
		return blockedMessageId;
	}

	@Override
	public String getName() {
		// Returns the message text, not the name field; getName3 returns the name.
		return text;
	}
}
