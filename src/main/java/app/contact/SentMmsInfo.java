/*
 * Holds one sent-MMS record, a message id with its sent id, delivery and read statuses and last
 * update time, as public fields with getters; SentMmsInfoDao maps it to the sent_mms_info table.
 */
package app.contact;

import java.util.Date;

public class SentMmsInfo extends AbstractEntity {

    public Long id;
    public long messageId;
    public String sentMmsId;
    /**
     * deliveryStatus and readStatus may be null; SentMmsInfoDao stores them as NULL.
     */
    public String deliveryStatus;
    public String readStatus;
    public Date lastUpdateDate;

    @Override
    public String getName() {
        // Uses the id as the name, e.g. id 42 gives "42"; before an id is assigned the name is
        // null.
        return id != null ? id.toString() : null;
    }

    public SentMmsInfo() {
    }

    public SentMmsInfo(Long id, long messageId, String sentMmsId, String deliveryStatus, String readStatus, Date lastUpdateDate) {
        this.id = id;
        this.messageId = messageId;
        this.sentMmsId = sentMmsId;
        this.deliveryStatus = deliveryStatus;
        this.readStatus = readStatus;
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

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    /**
     * Same field as getLastUpdateDate; SentMmsInfoDao calls getTime() on it when binding, so it
     * must be set before an insert or update.
     */
    public Date readLastUpdateDate() {
        return lastUpdateDate;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public String getSentMmsId() {
        return sentMmsId;
    }

    /**
     * Same field as getId(). SentMmsInfoDao reads and assigns the key through getSentMmsInfoId and setSentMmsInfoId.
     */
    public Long getSentMmsInfoId() {
        return id;
    }

    public void setSentMmsInfoId(Long id) {
        this.id = id;
    }
}
