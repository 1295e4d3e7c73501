/*
 * Holds one MMS download notification record: the message id it belongs to, a content location, a
 * transaction id, a download status string and a last update time. The key is the nullable
 * mmsDownloadNotificationId. getId, setId, assignMmsDownloadNotificationId and
 * readMmsDownloadNotificationId all read or write that one field. DaoSession registers this class
 * with its MmsDownloadNotificationDao.
 */
package app.contact;

import java.util.Date;

/**
 * messageId is a primitive, so it defaults to 0, never null.
 */
public class Conversation2 extends AbstractEntity {

    public String contentLocation;

    public long messageId;

    /**
     * Boxed, unlike messageId, so it can hold null; it is the single field behind getId, setId and
     * assignMmsDownloadNotificationId.
     */
    public Long mmsDownloadNotificationId;

    public String transactionId;

    public String downloadStatus;

    /**
     * getLastUpdateDate and readDate both return this field, and setLastUpdateDate replaces it.
     */
    public Date lastUpdateDate;

    public Conversation2() {
    }

    public Conversation2(Long mmsDownloadNotificationId, long messageId, String contentLocation, String transactionId, String downloadStatus, Date lastUpdateDate) {
        this.mmsDownloadNotificationId = mmsDownloadNotificationId;
        this.messageId = messageId;
        this.contentLocation = contentLocation;
        this.transactionId = transactionId;
        this.downloadStatus = downloadStatus;
        this.lastUpdateDate = lastUpdateDate;
    }

    /**
     * getName returns the content location, which may be null.
     */
    @Override
    public String getName() {
        return contentLocation;
    }

    @Override
    public Long getId() {
        return mmsDownloadNotificationId;
    }

    @Override
	public void setId(Long key) {
		this.mmsDownloadNotificationId = key;
	}

    @Override
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public void setLastUpdateDate(Date date) {
        this.lastUpdateDate = date;
    }

    /**
     * Has the same effect as setId(Long).
     */
    public void assignMmsDownloadNotificationId(Long mmsDownloadNotificationId) {
        this.mmsDownloadNotificationId = mmsDownloadNotificationId;
    }

    public String readDownloadStatus() {
        return downloadStatus;
    }

    public Date readDate() {
        return lastUpdateDate;
    }

    public long readMessageId() {
        return messageId;
    }

    public Long readMmsDownloadNotificationId() {
        return mmsDownloadNotificationId;
    }

    public String readTransactionId() {
        return transactionId;
    }

    public String readContentLocation() {
        return contentLocation;
    }

}
