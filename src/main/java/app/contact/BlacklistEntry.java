/*
 * Holds one row of the blacklist table. BlacklistDao rebuilds entries through the seven-argument
 * constructor, and writes them back through getBlacklistId, readName, the two phone-number
 * getters, getCreatedDate, getModifiedDate and getLastUpdateDateValue. The phone number is kept
 * both as given and without formatting characters.
 */
package app.contact;

import java.util.Date;

public class BlacklistEntry extends AbstractEntity {

	public Long blacklistId;
	public String name;
	public String phoneNumber;
	public String phoneNumberWithoutFormattingCharacters;
	public Date createdDate;
	public Date modifiedDate;
	public Date lastUpdateDate;

    public BlacklistEntry() {
    }

	@Override
	public void setId(Long blacklistId) {
		// Writes the same field as updateBlacklistId, which BlacklistDao calls after an insert.
		this.blacklistId = blacklistId;
	}

	public void updateBlacklistId(Long blacklistId){
		this.blacklistId = blacklistId;
	}

	@Override
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public Long getBlacklistId() {
		return blacklistId;
	}

    public Date getCreatedDate() {
		return createdDate;
	}
    
    /**
     * Returns the same field as getLastUpdateDate; BlacklistDao binds the last_update_date column
     * through this getter.
     */
    public Date getLastUpdateDateValue() {
		return lastUpdateDate;
	}
    
    public Date getModifiedDate() {
		return modifiedDate;
	}
    
    /**
     * Returns the same field as getName; BlacklistDao reads the nullable name through this getter
     * when binding.
     */
    public String readName() {
		return name;
	}
    
    public String getPhoneNumber() {
		return phoneNumber;
	}
    
    public String getPhoneNumberWithoutFormattingCharacters() {
		return phoneNumberWithoutFormattingCharacters;
	}

    /**
     * The argument order follows the column order that BlacklistDao.readEntity reads.
     */
    public BlacklistEntry(Long blacklistId, String name, String phoneNumber, String phoneNumberWithoutFormattingCharacters, Date createdDate, Date modifiedDate, Date lastUpdateDate) {
        this.blacklistId = blacklistId;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.phoneNumberWithoutFormattingCharacters = phoneNumberWithoutFormattingCharacters;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
        this.lastUpdateDate = lastUpdateDate;
    }

	@Override
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Long getId() {
		return blacklistId;
	}
}
