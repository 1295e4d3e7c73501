/*
 * Mutable holder of message query criteria with public fields and no logic. Besides plain filters
 * it carries several sort flags, which are separate booleans rather than one choice. Two nested
 * queries, conversationQuery and attachmentQuery, describe what to load alongside each message.
 * The Boolean fields deleted and read are boxed, so null is a third state distinct from false.
 */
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
    public boolean latestPerConversation;
    /** search text */
    public String query;
    /** deleted (trash) flag */
    public Boolean deleted;
    /** read flag */
    public Boolean read;
    /** message_id IN */
    public Collection<Long> messageIds;
    /** message_id */
    public Long messageId;
    /** conversation_id */
    public Long conversationId;
    /** folder_id; -700000 = root */
    public Long folderId;
    /** folder_id IN */
    public Collection<Long> folderIds;
    /** type */
    public FolderType type;
    /** type IN */
    public Collection<FolderType> types;
    /** status */
    public DeliveryState status;
    /** service_type */
    public MessageType serviceType;
    /** date at or after */
    public Date since;
    /** date ascending */
    public boolean oldestFirst;
    /** date descending */
    public boolean newestFirst;
    /** named first, then date descending */
    public boolean namedFirst;
    /** unread first, then date descending */
    public boolean unreadFirst;
    /** loads each message's conversation */
    public ContactQuery conversationQuery;
    /** loads each message's attachments */
    public ContactFilter attachmentQuery;
}
