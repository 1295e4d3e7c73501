/*
 * Holds one row of the conversation table, made up of the per-conversation display and
 * notification settings for a phone number. ConversationDao builds instances through the
 * eighteen-argument constructor and binds every stored field through the getters. avatar and
 * active are not columns, so they are never written, and instances built from a cursor start with
 * a null avatar and active set to true.
 */
package app.contact;

import android.graphics.Bitmap;

import java.util.Date;

public class Conversation extends AbstractEntity {

    public Long conversationId;
    public String phoneNumber;
    public String phoneNumberWithoutFormattingCharacters;
    public String contactName;
    /**
     * Nullable photo bytes; null is stored as SQL NULL and read back as null.
     */
    public byte[] contactPhoto;
    public Integer contactVersion;
    public boolean locked;
    public boolean doNotShowNotifications;
    public String color;
    public Integer orderOfColor;
    public byte[] backgroundImageBytes;
    public String messageNotificationRingtone;
    /**
     * The Integer fields in this class map to nullable INTEGER columns, so null survives a round
     * trip instead of becoming 0.
     */
    public Integer priority;
    public Integer fontSize;
    public String font;
    public Integer textColorForLightTheme;
    public Integer textColorForDarkTheme;
    public Date lastUpdateDate;

    /**
     * Not among ConversationDao's columns, so it lives only in memory and is null on freshly read
     * instances.
     */
    public Bitmap avatar;

	/**
	 * Not persisted either; every instance starts as true, including those built by
	 * ConversationDao.
	 */
	public boolean active = true;

    public Conversation() {
    }

    @Override
    public void setId(Long id) {
        // Writes the same field as updateConversationId, which ConversationDao calls after an
        // insert.
        conversationId = id;
    }

    public void updateConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

	@Override
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public byte[] getBackgroundImageBytes() {
		return backgroundImageBytes;
	}

    public String getColor() {
		return color;
	}

	public String getContactName() {
		return contactName;
	}

	public byte[] getContactPhoto() {
		return contactPhoto;
	}

	public Integer getContactVersion() {
		return contactVersion;
	}

	public Long getConversationId() {
		return conversationId;
	}

	public boolean isDoNotShowNotifications() {
		return doNotShowNotifications;
	}

	public String getFont() {
		return font;
	}

	public Integer getFontSize() {
		return fontSize;
	}

	/**
	 * Returns the same field as getLastUpdateDate; ConversationDao binds the NOT NULL
	 * last_update_date column through it, so the field must be set before a write.
	 */
	public Date readLastUpdateDate() {
		return lastUpdateDate;
	}

	public boolean isLocked() {
		return locked;
	}

	public String getMessageNotificationRingtone() {
		return messageNotificationRingtone;
	}

	public Integer getOrderOfColor() {
		return orderOfColor;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPhoneNumberWithoutFormattingCharacters() {
		return phoneNumberWithoutFormattingCharacters;
	}

	public Integer getPriority() {
		return priority;
	}

	public Integer getTextColorForDarkTheme() {
		return textColorForDarkTheme;
	}

	public Integer getTextColorForLightTheme() {
		return textColorForLightTheme;
	}

	/**
	 * The parameters follow the column order, ordinals 0 to 17, that ConversationDao.readEntity
	 * passes them in.
	 */
	public Conversation(Long conversationId, String phoneNumber, String phoneNumberWithoutFormattingCharacters, String contactName, byte[] contactPhoto, Integer contactVersion, boolean locked, boolean doNotShowNotifications, String color, Integer orderOfColor, byte[] backgroundImageBytes, String messageNotificationRingtone, Integer priority, Integer fontSize, String font, Integer textColorForLightTheme, Integer textColorForDarkTheme, Date lastUpdateDate) {
        this.conversationId = conversationId;
        this.phoneNumber = phoneNumber;
        this.phoneNumberWithoutFormattingCharacters = phoneNumberWithoutFormattingCharacters;
        this.contactName = contactName;
        this.contactPhoto = contactPhoto;
        this.contactVersion = contactVersion;
        this.locked = locked;
        this.doNotShowNotifications = doNotShowNotifications;
        this.color = color;
        this.orderOfColor = orderOfColor;
        this.backgroundImageBytes = backgroundImageBytes;
        this.messageNotificationRingtone = messageNotificationRingtone;
        this.priority = priority;
        this.fontSize = fontSize;
        this.font = font;
        this.textColorForLightTheme = textColorForLightTheme;
        this.textColorForDarkTheme = textColorForDarkTheme;
        this.lastUpdateDate = lastUpdateDate;
    }

	@Override
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	@Override
	public String getName() {
		// The display name is the contact name, which may be null because its column is nullable.
		return contactName;
	}

	@Override
	public Long getId() {
		return conversationId;
	}
}
