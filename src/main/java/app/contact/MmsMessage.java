package app.contact;

import java.util.Date;

/**
 * Entity for an MMS message. status and errorType are boxed and may be null, unlike retryCount and
 * size.
 */
public class MmsMessage extends AbstractEntity {

    public Long id;
    public String subject;
    public String sender;
    public float progress;
    public boolean locked;
    public String address;
    public Integer status;
    public Integer errorType;
    public String transactionId;
    public int retryCount;
    public boolean seen;
    public int size;
    public Date lastUpdateDate;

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
    public MmsMessage(Long id, String subject, String sender, float progress, String address, Integer status, Integer errorType, String transactionId, int retryCount, boolean seen, int size, Date lastUpdateDate) {
        this.id = id;
        this.subject = subject;
        this.sender = sender;
        this.progress = progress;
        this.address = address;
        this.status = status;
        this.errorType = errorType;
        this.transactionId = transactionId;
        this.retryCount = retryCount;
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
        return sender;
    }

    public String getAddress() {
        return address;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Same field as getLastUpdateDate().
     */
    public Date getLastUpdateDate4() {
        return lastUpdateDate;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getTransactionId() {
        return transactionId;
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
        return errorType;
    }

    public Integer getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }
}
