package app.contact;

import java.util.Date;

/**
 * The key is threadId. getName joins the sender and receiver ids, so 12 and 34 give "12-34".
 */
public class ConversationKey  extends AbstractEntity{
	public Long threadId;

	public long senderId;

	public long receiverId;

	public Date lastSeenDate;


	@Override
	public void setId(Long key) {
		this.threadId = key;
	}

	@Override
	public Long getId() {
		return threadId;
	}

	@Override
	public Date getLastUpdateDate() {
		return lastSeenDate;
	}

	@Override
	public String getName() {
		return senderId+"-"+receiverId;
	}

	@Override
	public void setLastUpdateDate(Date date) {
		this.lastSeenDate = date;
	}
}
