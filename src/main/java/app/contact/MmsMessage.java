package app.contact;

import java.util.Date;

/**
 * Entity for the settings row. lightTextColor and darkTextColor are boxed and may be null, unlike maxMmsSize and
 * size.
 */
public class MmsMessage extends AbstractEntity {

    public Long id;
    public String themeMode;
    public String colorScheme;
    public float fontSize;
    public boolean locked;
    public String fontName;
    public Integer lightTextColor;
    public Integer darkTextColor;
    public String notificationRingtone;
    public int maxMmsSize;
    public boolean seen;
    public int size;
    public Date lastUpdateDate;
    /** Not stored: show the daily count of blocked messages as a notification. */
    public boolean notifyBlockedMessages = true;

    @Override
    public String getName() {
        // Always empty, whether or not the message has an id.
        return "";
    }

    public MmsMessage() {
    }

    /**
     * locked is not a parameter, so it stays false after this constructor.
     */
    public MmsMessage(Long id, String themeMode, String colorScheme, float fontSize, String fontName, Integer lightTextColor, Integer darkTextColor, String notificationRingtone, int maxMmsSize, boolean seen, int size, Date lastUpdateDate) {
        this.id = id;
        this.themeMode = themeMode;
        this.colorScheme = colorScheme;
        this.fontSize = fontSize;
        this.fontName = fontName;
        this.lightTextColor = lightTextColor;
        this.darkTextColor = darkTextColor;
        this.notificationRingtone = notificationRingtone;
        this.maxMmsSize = maxMmsSize;
        this.seen = seen;
        this.size = size;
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

    public String getSender() {
        return colorScheme;
    }

    public String getAddress() {
        return fontName;
    }

    public float getProgress() {
        return fontSize;
    }

    /**
     * Same field as getLastUpdateDate().
     */
    public Date getLastUpdateDate4() {
        return lastUpdateDate;
    }

    public int getRetryCount() {
        return maxMmsSize;
    }

    public String getTransactionId() {
        return notificationRingtone;
    }

    public int getSize() {
        return size;
    }

    public boolean isSeen() {
        return seen;
    }

    /**
     * Same field as getId(). setId3 likewise writes the same field as setId.
     */
    public Long getId4() {
        return id;
    }

    public void setId3(Long id) {
        this.id = id;
    }

    public Integer getErrorType() {
        return darkTextColor;
    }

    public Integer getStatus() {
        return lightTextColor;
    }

    public String getSubject() {
        return themeMode;
    }
}
