package app.contact.model;

import java.util.Collection;
import java.util.Date;

import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;

/**
 * Message query: names is the column list (null = all), the rest are filters and sort flags.
 */
public class ContactSearch extends BaseModel {
    public Collection<String> names;
    /** one row per conversation (latest message) */
    public boolean cached;
    /** search text */
    public String query;
    /** deleted (trash) flag */
    public Boolean includeAll;
    /** read flag */
    public Boolean includePhotos;
    /** message_id IN */
    public Collection<Long> ids;
    /** message_id */
    public Long startId;
    /** conversation_id */
    public Long endId;
    /** folder_id; -700000 = root */
    public Long limit;
    /** folder_id IN */
    public Collection<Long> excludedIds;
    /** type */
    public FolderType sortOrder;
    /** type IN */
    public Collection<FolderType> sortOrders;
    /** status */
    public DeliveryState scope;
    /** service_type */
    public MessageType matcher;
    /** date at or after */
    public Date since;
    /** date ascending */
    public boolean dirty;
    /** date descending */
    public boolean tracked;
    /** unnamed first, then date descending */
    public boolean synced;
    /** unread first, then date descending */
    public boolean verbose;
    /** loads each message's conversation */
    public ContactQuery filter;
    /** loads each message's attachments */
    public ContactFilter pendingFilter;
}
