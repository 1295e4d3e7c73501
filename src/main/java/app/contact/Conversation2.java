package app.contact;

import java.util.Date;

/**
 * messageCount is a primitive, so it defaults to 0, never null.
 */
public class Conversation2 extends AbstractEntity {

    public String subject;

    public long messageCount;

    public Long conversationId;

    public String snippet;

    public String address;

    public Date lastUpdateDate;

    public Conversation2() {
    }

    public Conversation2(Long conversationId, long messageCount, String subject, String snippet, String address, Date lastUpdateDate) {
        this.conversationId = conversationId;
        this.messageCount = messageCount;
        this.subject = subject;
        this.snippet = snippet;
        this.address = address;
        this.lastUpdateDate = lastUpdateDate;
    }

    /**
     * getName returns the subject, which may be null.
     */
    @Override
    public String getName() {
        return subject;
    }

    @Override
    public Long getId() {
        return conversationId;
    }

    @Override
	public void setId(Long key) {
		this.conversationId = key;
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
     * Has the same effect as setId.
     */
    public void assignConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public String readAddress() {
        return address;
    }

    /**
     * There is no separate date field; this returns lastUpdateDate.
     */
    public Date readDate() {
        return lastUpdateDate;
    }

    public long readMessageCount() {
        return messageCount;
    }

    public Long readConversationId() {
        return conversationId;
    }

    public String readSnippet() {
        return snippet;
    }

    public String readSubject() {
        return subject;
    }

}
