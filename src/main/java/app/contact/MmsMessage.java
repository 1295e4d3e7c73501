/*
 * Holds one settings row as plain public fields, filled either directly or through the
 * twelve-argument constructor, and exposes them through getters plus the AbstractEntity id, date
 * and name overrides. Two fields, locked and notifyBlockedMessages, are outside the constructor
 * and keep their initial values unless assigned directly.
 */
package app.contact;

import java.util.Date;

/**
 * Entity for the settings row. lightTextColor and darkTextColor are boxed and may be null, unlike maxMmsSize and
 * messageSendingDelayInSeconds.
 */
public class MmsMessage extends AbstractEntity {

    public Long id;
    public String themeMode;
    public String colorScheme;
    /**
     * fontSize, maxMmsSize and messageSendingDelayInSeconds are primitives, so after the
     * no-argument constructor they hold 0 rather than null.
     */
    public float fontSize;
    /**
     * locked has no constructor parameter and no getter here; it starts false and changes only by
     * direct field access.
     */
    public boolean locked;
    public String fontName;
    public Integer lightTextColor;
    public Integer darkTextColor;
    public String notificationRingtone;
    public int maxMmsSize;
    public boolean sendGroupMessagesAsMultipleSmsMessages;
    public int messageSendingDelayInSeconds;
    /**
     * May be null after the no-argument constructor; getLastUpdateDate and readLastUpdateDate both
     * return this field unchanged.
     */
    public Date lastUpdateDate;
    /** Not stored: show the daily count of blocked messages as a notification. */
    public boolean notifyBlockedMessages = true;

    @Override
    public String getName() {
        // Returns the empty string whatever the field values are.
        return "";
    }

    public MmsMessage() {
    }

    /**
     * Parameters follow the field order but skip locked, which stays false, while
     * notifyBlockedMessages keeps its initial true.
     */
    public MmsMessage(Long id, String themeMode, String colorScheme, float fontSize, String fontName, Integer lightTextColor, Integer darkTextColor, String notificationRingtone, int maxMmsSize, boolean sendGroupMessagesAsMultipleSmsMessages, int messageSendingDelayInSeconds, Date lastUpdateDate) {
        this.id = id;
        this.themeMode = themeMode;
        this.colorScheme = colorScheme;
        this.fontSize = fontSize;
        this.fontName = fontName;
        this.lightTextColor = lightTextColor;
        this.darkTextColor = darkTextColor;
        this.notificationRingtone = notificationRingtone;
        this.maxMmsSize = maxMmsSize;
        this.sendGroupMessagesAsMultipleSmsMessages = sendGroupMessagesAsMultipleSmsMessages;
        this.messageSendingDelayInSeconds = messageSendingDelayInSeconds;
        this.lastUpdateDate = lastUpdateDate;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public String getFontName() {
        return fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public Date readLastUpdateDate() {
        return lastUpdateDate;
    }

    public int getMaxMmsSize() {
        return maxMmsSize;
    }

    public String getNotificationRingtone() {
        return notificationRingtone;
    }

    public int getMessageSendingDelayInSeconds() {
        return messageSendingDelayInSeconds;
    }

    public boolean isSendGroupMessagesAsMultipleSmsMessages() {
        return sendGroupMessagesAsMultipleSmsMessages;
    }

    /**
     * Same field as getId(). setSettingsId likewise writes the same field as setId.
     */
    public Long getSettingsId() {
        return id;
    }

    public void setSettingsId(Long id) {
        this.id = id;
    }

    public Integer getDarkTextColor() {
        return darkTextColor;
    }

    public Integer getLightTextColor() {
        return lightTextColor;
    }

    public String getThemeMode() {
        return themeMode;
    }
}
