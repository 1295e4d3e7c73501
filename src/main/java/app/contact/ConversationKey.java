package app.contact;

import java.util.Date;

/**
 * The key is threadId. getName joins the view type and the entity id, so 12 and 34 give "12-34".
 */
public class ConversationKey  extends AbstractEntity{
	public Long threadId;

	public long viewType;

	public long entityId;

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
		return viewType+"-"+entityId;
	}

	@Override
	public void setLastUpdateDate(Date date) {
		this.lastSeenDate = date;
	}
}
