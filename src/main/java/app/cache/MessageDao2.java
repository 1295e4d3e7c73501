/*
 * Reads and writes rows of the SQLite "message" table for Message2 objects, on top of the shared
 * EntityCache store, mostly through hand-built SQL. Trashing a message or conversation only sets
 * its deleted flag. Restoring clears the flag and also clears the folder when that folder is
 * deleted or missing. deleteEntity and deleteTrashedMessages remove attachment and
 * mms_download_notification rows before the message rows. queryMessages turns a ContactSearch into
 * one SELECT, filtered by appendCriteria, maps each cursor row to a Message2, and can then attach
 * conversations through app.cache.MessageDao and attachments through AttachmentCache. One
 * singleton instance and a static column list are shared by all callers.
 */
package app.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.Property;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;
import app.contact.Attachment;
import app.contact.AttachmentDao;
import app.contact.Conversation;
import app.contact.ConversationDao;
import app.contact.Folder;
import app.contact.Message2;
import app.contact.MessageDao;
import app.contact.MmsDownloadNotificationDao;
import app.contact.model.ContactSearch;
import app.contact.model.MergeRecord;
import app.util.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * ContactSearch is the filter type that appendCriteria turns into WHERE and ORDER BY terms. The
 * generated MessageDao supplies the column names through its MessageProperties.
 */
public class MessageDao2 extends EntityCache<Message2,ContactSearch,MessageDao> {

    /**
     * Column names collected once by reflection in queryMessages and reused by every later call.
     * It is static, so resetInstance does not clear it.
     */
    static Collection<String> projection;

    //SINGLETON
    static MessageDao2 instance;

    /**
     * Hands the generated dao to EntityCache, which keeps it for the inherited save, delete and
     * query paths.
     */
    public MessageDao2(MessageDao dao) {
        super(dao);
    }

    //SINGLETON
    public static MessageDao2 getInstance() {
        // The instance is built from store.getMessageDao() on the first call only. Later calls
        // return that same object until resetInstance clears it.
        if(instance == null) {
            instance = new MessageDao2(store.getMessageDao());
        }
        return instance;
    }

    //SINGLETON
    public static MessageDao2 resetInstance() {
        //Reset our instance
        instance = null;

        // Builds a fresh instance at once, so callers never get null back.
        return getInstance();
    }

    /**
     * Called by EntityCache before saving, so it must exist even though it does nothing for
     * messages.
     */
    @Override
    public void prepare(Message2 message) {
        // Messages need no extra handling on save
    }

    /**
     * Child rows are removed before the message itself, so no attachment or download notification
     * row is left pointing at a messageId that no longer exists.
     */
    @Override
    void deleteEntity(final Message2 message) {
        // The id is written into the SQL as quoted text. For example, messageId 42 gives "DELETE
        // FROM attachment WHERE <messageId column>='42'".
        String sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s='%d'",
                "attachment",
                AttachmentDao.Properties2.messageId.columnName,
                message.messageId
        );
        store.getDatabase().execSQL(sql);

        sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s='%d'",
                "mms_download_notification",
                MmsDownloadNotificationDao.MmsDownloadNotificationProperties.messageId.columnName,
                message.messageId
        );
        store.getDatabase().execSQL(sql);

        // The parent class removes the message row last, after both child tables are cleared.
        super.deleteEntity(message);
    }

    @Override
    void saveEntity(Message2 message) {
        // The message is saved before its attachments. Its messageId is then copied onto each
        // attachment, so attachments are linked to the id the message holds after saving.
        super.saveEntity(message);

        // A null or empty attachment list leaves only the message saved, and no attachment work is
        // done.
        if(message.attachments == null || message.attachments.isEmpty()) {
            return;
        }

        for(Attachment attachment : message.attachments) {
            attachment.messageId = message.messageId;
        }


        // The whole list goes to AttachmentCache in one call, after every attachment has had its
        // messageId set.
        AttachmentCache.getInstance().saveAll(message.attachments);

    }

    /**
     * Restores one message from trash. It first clears the deleted flag, then checks the folder
     * given by the in-memory message.folderId, not the folder stored in the database.
     */
    public void restoreFromTrash(final Message2 message) {

        store.runInTx(new Runnable() {
            @Override
            public void run() {

                // Sets deleted='0' and stamps lastUpdateDate with the current time. For example,
                // messageId 7 gives "... SET <deleted>='0',<lastUpdateDate>=<now> WHERE
                // <messageId>='7'".
                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s='0',%s=%d WHERE %s='%d'",
                        "message",
                        MessageDao.MessageProperties.deleted.columnName,
                        MessageDao.MessageProperties.lastUpdateDate.columnName,
                        (new Date()).getTime(),
                        MessageDao.MessageProperties.messageId.columnName,
                        message.messageId
                );
                store.getDatabase().execSQL(sql);

                // Stays false when the message has no folderId, so a message without a folder is
                // restored with no second update.
                boolean folderDeleted = false;
                if(message.folderId != null) {
                    MergeRecord criteria = new MergeRecord();
                    criteria.folderId = message.folderId;
                    // Looks up the message's folder through FolderDao using a MergeRecord filter
                    // that carries only folderId.
                    Collection<Folder> folder = FolderDao.getInstance().queryEntities(criteria);
                    if(!folder.isEmpty()) {
                        Folder f = folder.iterator().next();
                        folderDeleted = f.deleted;
                    } else {
                        // A folderId with no matching folder row counts the same as a deleted
                        // folder.
                        folderDeleted = true;
                    }

                }

                // The restored message would otherwise sit in a deleted or missing folder, so its
                // folderId is set to null and lastUpdateDate is stamped again.
                if(folderDeleted) {
                    sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=null,%s=%d WHERE %s='%d'",
                            "message",
                            MessageDao.MessageProperties.folderId.columnName,
                            MessageDao.MessageProperties.lastUpdateDate.columnName,
                            (new Date()).getTime(),
                            MessageDao.MessageProperties.messageId.columnName,
                            message.messageId
                    );
                    store.getDatabase().execSQL(sql);
                }
            }
        });
    }

    /**
     * Marks every message in the message's conversation as read, not only the one passed in.
     */
    public void markConversationRead(final Message2 message) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?,%s=? WHERE %s=?;",
                        "message",
                        MessageDao.MessageProperties.read.columnName,
                        MessageDao.MessageProperties.lastUpdateDate.columnName,
                        MessageDao.MessageProperties.conversationId.columnName
                );

                // Bind order follows the placeholders: read=1, lastUpdateDate=now, then
                // conversationId in the WHERE clause.
                store.getDatabase().execSQL(sql, new Object[]{1, System.currentTimeMillis(), message.conversationId});
            }
        });
    }

    /**
     * Writes the in-memory status and the current time to the single row with this messageId.
     */
    public void updateStatus(final Message2 message) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?,%s=? WHERE %s=?;",
                        "message",
                        MessageDao.MessageProperties.status.columnName,
                        MessageDao.MessageProperties.lastUpdateDate.columnName,
                        MessageDao.MessageProperties.messageId.columnName
                );

                // The values are bound in the order status, lastUpdateDate, messageId to match the
                // three placeholders.
                store.getDatabase().execSQL(sql, new Object[]{message.status, System.currentTimeMillis(), message.messageId});
            }
        });
    }

    /**
     * Has no WHERE clause, so every row in the message table is set to read=1 with the same
     * lastUpdateDate.
     */
    public void markAllRead() {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?,%s=?",
                        "message",
                        MessageDao.MessageProperties.read.columnName,
                        MessageDao.MessageProperties.lastUpdateDate.columnName,
                        MessageDao.MessageProperties.conversationId.columnName
                );

                store.getDatabase().execSQL(sql, new Object[]{1, System.currentTimeMillis()});
            }
        });
    }

    /**
     * A soft delete. The row stays in the table with deleted='1' until deleteTrashedMessages
     * removes it.
     */
    public void moveToTrash(final Message2 message) {

        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s='1',%s=%d WHERE %s='%d'",
                        "message",
                        MessageDao.MessageProperties.deleted.columnName,
                        MessageDao.MessageProperties.lastUpdateDate.columnName,
                        System.currentTimeMillis(),
                        MessageDao.MessageProperties.messageId.columnName,
                        message.messageId
                );
                store.getDatabase().execSQL(sql);
            }
        });
    }

    /**
     * Trashes the whole conversation the message belongs to, through the Long overload.
     */
    public void moveConversationToTrash(final Message2 message) {
        moveConversationToTrash(message.conversationId);
    }

    /**
     * Builds one SELECT from the criteria and maps each row to a new Message2. When
     * conversationQuery or attachmentQuery is set, it then links conversations and attachments.
     * The caller's criteria object is changed along the way: names,
     * conversationQuery.conversationIds and attachmentQuery.messageId.
     */
    public Collection<Message2> queryMessages(ContactSearch criteria) {
        // Worked out before names gets its default, so a query that relies on the full default
        // column list is never treated as partial.
        boolean partial = criteria.names != null || (criteria.conversationQuery != null && criteria.conversationQuery.names != null);

        // With no names given, the select list falls back to every MessageProperties column, and
        // that list is built once per process.
        if(criteria.names == null) {
            if(projection == null) {
                try {
                    Collection<String> names = new ArrayList<>();
                    // Every public static field of MessageProperties holding a Property contributes its
                    // d column name; other fields are ignored.
                    Field[] fields = MessageDao.MessageProperties.class.getFields();
                    for (Field field : fields) {
                        Object obj = field.get(null);
                        if (obj instanceof Property) {
                            Property prop = (Property) obj;
                            names.add(prop.columnName);
                        }
                    }
                    projection = names;
                } catch(Exception e) {
                    // Reflection failures are rethrown unchecked, so queryMessages declares no
                    // checked exception.
                    throw new RuntimeException(e);
                }
            }

            // The caller's criteria now holds the shared static collection, not a copy of it.
            criteria.names = projection;
        }

        // Each name is followed by a comma (except the last) and then a space. For example, [a, b]
        // gives "SELECT a, b ".
        StringBuilder builder = new StringBuilder("SELECT ");
        int index = 0;
        for(String name : criteria.names) {
            builder.append(name);
            if(index < criteria.names.size() - 1) {
                builder.append(",");
            }
            builder.append(" ");
            index++;
        }

        // With latestPerConversation set, MAX(date) plus GROUP BY conversationId returns one row per
        // conversation; SQLite fills the other columns from the row holding that maximum date.
        if(criteria.latestPerConversation) {
            // Adds a separator only when a column came before it. With no names, the select list
            // becomes just "SELECT MAX(date) " using the date column.
            if(!criteria.names.isEmpty()) {
                builder.append(", ");
            }
            builder.append(String.format(Locale.ENGLISH, "MAX(%s) ", MessageDao.MessageProperties.date.columnName));
        }
        builder.append("FROM ");
        builder.append("message");

        ArrayList<String> where = new ArrayList<>();
        Collection<Object> args = new ArrayList<>();
        Collection<String> groupBy = new ArrayList<>();

        // GROUP BY is used only together with the MAX(date) column added above, giving one row per
        // conversation.
        if(criteria.latestPerConversation) {
            groupBy.add(MessageDao.MessageProperties.conversationId.columnName);
        }

        ArrayList<String> orderBy = new ArrayList<>();
        // appendCriteria fills all three lists. The placeholders in where line up, in order, with
        // the values added to args.
        appendCriteria(criteria, where, args, orderBy);

        builder.append(" ");
        // The space added before this keeps the table name apart from the first WHERE, GROUP BY or
        // ORDER BY keyword.
        appendClauses(builder, where, groupBy, orderBy);

        SQLiteDatabase db = store.getDatabase();
        // A local list that hides the static projection field. It holds the arguments as strings,
        // because rawQuery takes a String[]; a null argument stays null.
        Collection<String> projection = new ArrayList<>();

        for(Object obj : args) {
            if(obj == null) {
                projection.add(null);
            } else {
                projection.add(obj.toString());
            }
        }

        // Binding happens here, in the same order appendCriteria added the arguments.
        Cursor cursor = db.rawQuery(builder.toString(), projection.toArray(new String[projection.size()]));
        Collection<Message2> results = new ArrayList<>();
        while(cursor.moveToNext()) {

            Message2 message = new Message2();

            // Each column is read only if it appears in the result. getColumnIndex returns -1 for
            // columns left out of a partial projection.
            int columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.messageId.columnName);
            if(columnIndex != -1) {
                long value = cursor.getLong(columnIndex);
                // A stored 0 is treated as "no id" and leaves messageId untouched. The same rule
                // holds for conversationId and folderId below.
                if(value != 0) {
                    message.messageId = value;
                }
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.conversationId.columnName);
            if(columnIndex != -1) {
                long value = cursor.getLong(columnIndex);
                if(value != 0) {
                    message.conversationId = value;
                }
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.folderId.columnName);
            if(columnIndex != -1) {
                long value = cursor.getLong(columnIndex);
                if(value != 0) {
                    message.folderId = value;
                }
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.contactName.columnName);
            if(columnIndex != -1) {
                String value = cursor.getString(columnIndex);
                message.contactName = value;
            }

            // The phoneNumberWithoutFormattingCharacters column is stored in message.phoneNumber.
            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.phoneNumberWithoutFormattingCharacters.columnName);
            if(columnIndex != -1) {
                String value = cursor.getString(columnIndex);
                message.phoneNumber = value;
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.text.columnName);
            if(columnIndex != -1) {
                String value = cursor.getString(columnIndex);
                message.text = value;
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.type.columnName);
            if(columnIndex != -1) {
                String value = cursor.getString(columnIndex);
                message.type = value;
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.status.columnName);
            if(columnIndex != -1) {
                String value = cursor.getString(columnIndex);
                message.status = value;
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.serviceType.columnName);
            if(columnIndex != -1) {
                String value = cursor.getString(columnIndex);
                message.serviceType = value;
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.locked.columnName);
            if(columnIndex != -1) {
                // Only the integer 1 counts as true. Any other stored value, including 0, reads as
                // false.
                boolean value = cursor.getInt(columnIndex) == 1;
                message.locked = value;
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.deleted.columnName);
            if(columnIndex != -1) {
                boolean value = cursor.getInt(columnIndex) == 1;
                message.deleted = value;
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.read.columnName);
            if(columnIndex != -1) {
                boolean value = cursor.getInt(columnIndex) == 1;
                message.read = value;
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.date.columnName);
            if(columnIndex != -1) {
                // The stored value is taken as epoch milliseconds. A stored 0 gives a Date at the
                // epoch rather than null.
                Date value = new Date(cursor.getLong(columnIndex));
                message.date = value;
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.simSerialNumber.columnName);
            if(columnIndex != -1) {
                String value = cursor.getString(columnIndex);
                message.simSerialNumber = value;
            }

            columnIndex = cursor.getColumnIndex(MessageDao.MessageProperties.lastUpdateDate.columnName);
            if(columnIndex != -1) {
                Date value = new Date(cursor.getLong(columnIndex));
                message.lastUpdateDate = value;
            }

            // Rows fresh from the database start as not dirty, so they are not treated as needing
            // a save.
            message.dirty = false;
            // A row read with only some of the columns is completed later by its reader.
            message.enabled = !partial;
            results.add(message);

        }
        // Closed only after all rows have been copied into Message2 objects.
        cursor.close();

        // The caller's conversationQuery is changed: conversationIds becomes the conversation id
        // of every result, with repeats when several messages share a conversation.
        if(criteria.conversationQuery != null) {

            // Holds one entry per result, in result order, so a conversation shared by three
            // messages appears three times.
            List<Long> ids = new ArrayList<>();
            for(Message2 message : results) {
                ids.add(message.conversationId);
            }
            criteria.conversationQuery.conversationIds = ids;

            // Conversations come from the app.cache.MessageDao singleton, using the caller's
            // conversationQuery and the ids set just above.
            Collection<Conversation> conversations = app.cache.MessageDao.getInstance().queryEntities(criteria.conversationQuery);
            // Every conversation is compared with every message. Each message whose conversationId
            // equals a conversation's id gets that conversation as its thread.
            for(Conversation conversation : conversations) {
                for(Message2 message : results) {
                    // The comparison is made on the conversation's id. A message with a null
                    // conversationId never matches and is removed below.
                    if(conversation.conversationId.equals(message.conversationId)) {
                        message.thread = conversation;
                    }
                }
            }

            // Drop messages without a matching conversation
            Collection<Message2> removals = new ArrayList<>();
            for(Message2 message : results) {
                if(message.thread == null) {
                    removals.add(message);
                }
            }
            // Messages are removed from the list in one step after the scan, so the list is never
            // changed while it is being iterated.
            results.removeAll(removals);
        }

        // One attachment query runs per message. attachmentQuery.messageId is overwritten on each
        // pass and keeps the last message's id afterwards. Any attachments already on the message
        // are replaced by a fresh list.
        if(criteria.attachmentQuery != null) {

            for(Message2 message : results) {
                message.attachments = new ArrayList<>();

                criteria.attachmentQuery.messageId = message.messageId;
                Collection<Attachment> attachments = AttachmentCache.getInstance().queryEntities(criteria.attachmentQuery);
                message.attachments.addAll(attachments);
            }
        }
        return results;
    }

    /**
     * Marks the given message ids read. The ids are written straight into an IN list; for example,
     * [3, 8] gives "IN(3,8)".
     */
    public void markIdsRead(final Collection<Long> ids) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                //Build id set
                StringBuilder builder = new StringBuilder();
                int index = 0;

                for(Long id : ids) {
                    if(index > 0) {
                        builder.append(",");
                    }
                    builder.append(id);
                    index ++;
                }

                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?,%s=? WHERE %s IN(%s);",
                        "message",
                        MessageDao.MessageProperties.read.columnName,
                        MessageDao.MessageProperties.lastUpdateDate.columnName,
                        MessageDao.MessageProperties.messageId.columnName,
                        builder.toString()

                );

                // Only read and lastUpdateDate are bound. The ids are already part of the SQL
                // text.
                store.getDatabase().execSQL(sql, new Object[]{1, System.currentTimeMillis()});

            }
        });
    }

    /**
     * Sets deleted='1' on every message in the conversation; deleteTrashedMessages later removes rows
     * flagged this way.
     */
    public void moveConversationToTrash(final Long conversationId) {
        // The same soft delete as moveToTrash, but keyed on conversationId, so every message in
        // the conversation is flagged in one statement.
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s='1',%s=%d WHERE %s='%d'",
                        "message",
                        MessageDao.MessageProperties.deleted.columnName,
                        MessageDao.MessageProperties.lastUpdateDate.columnName,
                        System.currentTimeMillis(),
                        MessageDao.MessageProperties.conversationId.columnName,
                        conversationId
                );

                store.getDatabase().execSQL(sql);
            }
        });
    }

    /**
     * Adds a filter only for each criteria field that is set, and leaves it out when the field is
     * null or empty. Fields that are set are combined by appendClauses; whatever is pushed onto
     * args must follow the order of the ? placeholders pushed onto where.
     */
    @Override
    void appendCriteria(ContactSearch criteria, Collection<String> where, Collection args, Collection<String> orderBy) {
        // A query made only of whitespace adds no condition. A query that is not blank is used
        // untrimmed in the patterns.
        if(criteria.query != null && !criteria.query.trim().isEmpty()) {
            // "%%" in the format is a literal percent sign, so "bob" becomes "%bob%": a LIKE
            // pattern for a substring match anywhere.
            String query = String.format("%%%s%%", criteria.query);
            String formattedPhoneNumber = String.format("%%%s%%", AppUtils.removeFormatting(criteria.query));

            where.add(String.format(Locale.ENGLISH, "(%s LIKE ? OR %s LIKE ? OR %s LIKE ?)",
                    MessageDao.MessageProperties.text.columnName,
                    MessageDao.MessageProperties.phoneNumberWithoutFormattingCharacters.columnName,
                    MessageDao.MessageProperties.contactName.columnName
            ));

            // The three arguments follow the placeholders in order: text, phone column (using the
            // unformatted query), then contactName.
            args.add(query);

            args.add(formattedPhoneNumber);
            args.add(query);
        }

        // deleted filters the deleted column: true matches '1', false matches '0', and null
        // adds no condition.
        Boolean value = criteria.deleted;
        if(value != null) {
            where.add(String.format(Locale.ENGLISH, "%s='%s'",
                    MessageDao.MessageProperties.deleted.columnName,
                    (value ? "1" : "0")
            ));
        }

        // read filters the read column in the same way.
        value = criteria.read;
        if(value != null) {
            where.add(String.format(Locale.ENGLISH, "%s='%s'",
                    MessageDao.MessageProperties.read.columnName,
                    (value ? "1" : "0")
            ));
        }

        // messageIds become a chain of equality tests, for example [4, 9] gives "(messageId=4 OR
        // messageId=9)" using the column name.
        if(criteria.messageIds != null && !criteria.messageIds.isEmpty()) {
            StringBuilder hack = new StringBuilder();
            hack.append("(");
            int index = 0;
            for(Long messageId : criteria.messageIds) {
                if(index > 0) {
                    hack.append(" OR ");
                }
                hack.append(MessageDao.MessageProperties.messageId.columnName + "=");
                hack.append(messageId);
                index++;
            }
            hack.append(")");
            where.add(hack.toString());
        }

        // messageId must equal the messageId column exactly.
        Long longValue = criteria.messageId;
        if(longValue != null) {
            where.add(String.format(Locale.ENGLISH, "%s=%d",
                    MessageDao.MessageProperties.messageId.columnName,
                    longValue
            ));
        }

        // conversationId must equal the conversationId column exactly.
        longValue = criteria.conversationId;
        if(longValue != null) {
            where.add(String.format(Locale.ENGLISH, "%s=%d",
                    MessageDao.MessageProperties.conversationId.columnName,
                    longValue
            ));
        }

        longValue = criteria.folderId;
        if(longValue != null) {
            // folderId filters on its column, except that -700000 selects rows whose folderId is NULL
            // or '0' instead of an exact match.
            if(longValue.equals(-700000L)) {
                where.add(String.format(Locale.ENGLISH, "(%s IS NULL OR %s='0')",
                        MessageDao.MessageProperties.folderId.columnName,
                        MessageDao.MessageProperties.folderId.columnName
                ));
            } else {

                where.add(String.format(Locale.ENGLISH, "%s=%d",
                        MessageDao.MessageProperties.folderId.columnName,
                        criteria.folderId
                ));
            }
        }

        // folderIds yields an IN list on folderId, for example [2, 5] gives "folderId IN (2,
        // 5)".
        Collection<Long> set = criteria.folderIds;
        if(set != null && !set.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            int index = 0;
            for(Long folderId : criteria.folderIds) {
                if(index > 0) {
                    builder.append(", ");
                }

                builder.append(folderId);
                index ++;
            }

            where.add(String.format(Locale.ENGLISH, "%s IN (%s)",
                    MessageDao.MessageProperties.folderId.columnName,
                    builder.toString()
            ));
        }

        // type matches a single type value; types below builds a quoted IN list such as
        // ('a','b').
        FolderType type = criteria.type;
        if(type != null) {
            where.add(String.format(Locale.ENGLISH, "%s='%s'",
                    MessageDao.MessageProperties.type.columnName,
                    type.value()
            ));
        }

        Collection<FolderType> types = criteria.types;
        if(types != null && !types.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            int index = 0;
            for(FolderType sortOrder : criteria.types) {
                if(index > 0) {
                    builder.append(",");
                }
                builder.append("'");
                builder.append(sortOrder.value());
                builder.append("'");
                index ++;
            }
            where.add(String.format(Locale.ENGLISH, "%s IN(%s)",
                    MessageDao.MessageProperties.type.columnName,
                    builder.toString()
            ));
        }

        // status compares against the quoted label of the DeliveryState.
        DeliveryState state = criteria.status;
        if(state != null) {
            where.add(String.format(Locale.ENGLISH, "%s='%s'",
                    MessageDao.MessageProperties.status.columnName,
                    state.getLabel()
            ));
        }

        // serviceType compares against the quoted value of the MessageType.
        MessageType messageType = criteria.serviceType;
        if(messageType != null) {
            where.add(String.format(Locale.ENGLISH, "%s='%s'",
                    MessageDao.MessageProperties.serviceType.columnName,
                    messageType.value()
            ));
        }

        // since keeps messages whose date, in epoch milliseconds, is at or after the given Date.
        Date date = criteria.since;
        if(date != null) {
            where.add(String.format(Locale.ENGLISH, "%s>='%d'",
                    MessageDao.MessageProperties.date.columnName,
                    date.getTime()
            ));
        }

        // oldestFirst, newestFirst, namedFirst and unreadFirst each append a sort term to orderBy in this order.
        if(criteria.oldestFirst) {
            // If several sort flags are set, the term added first takes priority and later terms
            // only break ties.
            orderBy.add(String.format(Locale.ENGLISH, "%s ASC",
                    MessageDao.MessageProperties.date.columnName
            ));
        }

        if(criteria.newestFirst) {
            orderBy.add(String.format(Locale.ENGLISH, "%s DESC",
                    MessageDao.MessageProperties.date.columnName
            ));
        }

        if(criteria.namedFirst) {
            // "IS NULL" gives 0 for rows that have a contact name and 1 for rows that don't, so
            // named rows sort first, newest first within each group.
            orderBy.add(String.format(Locale.ENGLISH, "%s IS NULL, %s DESC",
                    MessageDao.MessageProperties.contactName.columnName,
                    MessageDao.MessageProperties.date.columnName
            ));
        }

        if(criteria.unreadFirst) {
            // read ASC puts unread rows (0) before read ones (1), newest first within each group.
            orderBy.add(String.format(Locale.ENGLISH, "%s ASC, %s DESC",
                    MessageDao.MessageProperties.read.columnName,
                    MessageDao.MessageProperties.date.columnName
            ));
        }
    }

    /**
     * Moves a conversation's messages from one folder to another. Only rows currently in
     * fromFolderId are moved; a null or -700000 fromFolderId moves only rows whose folderId is
     * NULL.
     */
    public void moveConversationToFolder(final long conversationId, final Long fromFolderId, final Long toFolderId) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                if (fromFolderId != null && !fromFolderId.equals(-700000L)) {
                    String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?, %s=? WHERE %s=? AND %s=?;",
                            "message",
                            MessageDao.MessageProperties.folderId.columnName,
                            ConversationDao.Properties2.lastUpdateDate.columnName,
                            MessageDao.MessageProperties.conversationId.columnName,
                            MessageDao.MessageProperties.folderId.columnName
                    );

                    // Bind order is toFolderId, timestamp, conversationId, fromFolderId. A null
                    // toFolderId clears the folder of the moved rows.
                    store.getDatabase().execSQL(sql, new Object[]{toFolderId, System.currentTimeMillis(), conversationId, fromFolderId});
                } else {
                    // Unlike the -700000 filter in appendCriteria, this branch matches only NULL
                    // folderId, not '0'.
                    String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?, %s=? WHERE %s=? AND %s IS NULL;",
                            "message",
                            MessageDao.MessageProperties.folderId.columnName,
                            ConversationDao.Properties2.lastUpdateDate.columnName,
                            MessageDao.MessageProperties.conversationId.columnName,
                            MessageDao.MessageProperties.folderId.columnName
                    );

                    store.getDatabase().execSQL(sql, new Object[]{toFolderId, System.currentTimeMillis(), conversationId});
                }

            }
        });
    }

    /**
     * Moves the listed messages to folderId in one UPDATE, with their ids written into an IN list.
     * A null folderId clears their folder.
     */
    public void moveToFolder(Collection<Message2> messages, Long folderId) {

        // A null or empty collection returns early, before any SQL is built.
        if(messages == null || messages.isEmpty())
            return;

        StringBuilder builder = new StringBuilder();
        int index = 0;
        for(Message2 message : messages) {
            if(index > 0) {
                builder.append(",");
            }

            builder.append(message.messageId);
            index ++;
        }

        String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?, %s=? WHERE %s IN(%s);",
                "message",
                MessageDao.MessageProperties.folderId.columnName,
                ConversationDao.Properties2.lastUpdateDate.columnName,
                MessageDao.MessageProperties.messageId.columnName,
                builder.toString()
        );

        // Runs directly on the database, without being passed to store.runInTx as the other update
        // methods are.
        store.getDatabase().execSQL(sql, new Object[]{folderId, System.currentTimeMillis()});

    }

    /**
     * Sets deleted to '0' for the conversation's messages in folderId, or for those with no folder
     * when folderId is null or -700000. With a null folderId, the folder check below is skipped.
     */
    public void restoreConversationFromTrash(final Long conversationId, final Long folderId) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                // The first branch restores only rows in the given folder. Otherwise (null or
                // -700000) only rows with a NULL folderId are restored.
                String sql = folderId != null && !folderId.equals(-700000L) ?
                        String.format(Locale.ENGLISH, "UPDATE %s SET %s='0',%s=%d WHERE %s='%d' AND %s='%d'",
                                "message",
                                MessageDao.MessageProperties.deleted.columnName,
                                MessageDao.MessageProperties.lastUpdateDate.columnName,
                                System.currentTimeMillis(),
                                MessageDao.MessageProperties.conversationId.columnName,
                                conversationId,
                                MessageDao.MessageProperties.folderId.columnName,
                                folderId
                        ) :
                        String.format(Locale.ENGLISH, "UPDATE %s SET %s='0',%s=%d WHERE %s='%d' AND %s IS NULL",
                                "message",
                                MessageDao.MessageProperties.deleted.columnName,
                                MessageDao.MessageProperties.lastUpdateDate.columnName,
                                System.currentTimeMillis(),
                                MessageDao.MessageProperties.conversationId.columnName,
                                conversationId,
                                MessageDao.MessageProperties.folderId.columnName
                        );
                store.getDatabase().execSQL(sql);

                // The folder lookup runs for any folderId that is not null, including -700000. A
                // folderId with no folder row counts as deleted.
                boolean folderDeleted = false;
                if(folderId != null) {
                    MergeRecord criteria = new MergeRecord();
                    criteria.folderId = folderId;
                    Collection<Folder> folder = FolderDao.getInstance().queryEntities(criteria);
                    if(!folder.isEmpty()) {
                        Folder f = folder.iterator().next();
                        folderDeleted = f.deleted;
                    } else {
                        folderDeleted = true;
                    }

                }

                // Restored rows that still point at the deleted or missing folder get folderId
                // null. The branch is picked by a plain null check, so -700000 takes the first
                // form with that value as given.
                if(folderDeleted) {
                    sql = folderId != null ?
                            String.format(Locale.ENGLISH, "UPDATE %s SET %s=null,%s=%d WHERE %s='%d' AND %s='%d'",
                                    "message",
                                    MessageDao.MessageProperties.folderId.columnName,
                                    MessageDao.MessageProperties.lastUpdateDate.columnName,
                                    (new Date()).getTime(),
                                    MessageDao.MessageProperties.conversationId.columnName,
                                    conversationId,
                                    MessageDao.MessageProperties.folderId.columnName,
                                    folderId
                            ) :
                            String.format(Locale.ENGLISH, "UPDATE %s SET %s=null,%s=%d WHERE %s='%d' AND %s IS NULL",
                                    "message",
                                    MessageDao.MessageProperties.folderId.columnName,
                                    MessageDao.MessageProperties.lastUpdateDate.columnName,
                                    (new Date()).getTime(),
                                    MessageDao.MessageProperties.conversationId.columnName,
                                    conversationId,
                                    MessageDao.MessageProperties.folderId.columnName
                            );
                    store.getDatabase().execSQL(sql);
                }
            }
        });
    }

    /**
     * Permanently removes a conversation's trashed messages. It first collects their ids, then
     * deletes attachments, download notifications and the messages themselves, in the same
     * child-first order as deleteEntity.
     */
    public void deleteTrashedMessages(final Long conversationId) {

        store.runInTx(new Runnable() {
            @Override
            public void run() {
                // Selects only rows with deleted='1', so messages that are not in the trash in
                // this conversation stay untouched.
                String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s='1' AND %s='%d'",
                        MessageDao.MessageProperties.messageId.columnName,
                        "message",
                        MessageDao.MessageProperties.deleted.columnName,
                        MessageDao.MessageProperties.conversationId.columnName,
                        conversationId
                );

                Cursor cursor = store.getDatabase().rawQuery(sql, null);
                StringBuilder builder = new StringBuilder();
                int index = 0;
                // Builds a list separated by commas, for example "5, 6", that all three DELETE
                // statements below reuse.
                while(cursor.moveToNext()) {
                    if(index > 0) {
                        builder.append(", ");
                    }

                    // The lookup finds the only selected column, messageId.
                    long messageId = cursor.getLong(cursor.getColumnIndex(MessageDao.MessageProperties.messageId.columnName));
                    builder.append(messageId);

                    index ++;
                }
                // The cursor is closed before any DELETE runs on the same table.
                cursor.close();

                sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s IN(%s)",
                        "attachment",
                        AttachmentDao.Properties2.messageId.columnName,
                        builder.toString()
                );
                store.getDatabase().execSQL(sql);

                sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s IN (%s)",
                        "mms_download_notification",
                        MmsDownloadNotificationDao.MmsDownloadNotificationProperties.messageId.columnName,
                        builder.toString()
                );
                store.getDatabase().execSQL(sql);

                sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s IN (%s)",
                        "message",
                        MessageDao.MessageProperties.messageId.columnName,
                        builder.toString()
                );
                store.getDatabase().execSQL(sql);

            }
        });
    }

    /**
     * A hard delete of the conversation's rows whose type column equals FolderType.DRAFT's value.
     * No trash step is involved.
     */
    public void deleteDrafts(final long conversationId) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s=? AND %s=?",
                        "message",
                        MessageDao.MessageProperties.conversationId.columnName,
                        MessageDao.MessageProperties.type.columnName
                );

                // conversationId and the draft type value are bound in placeholder order.
                store.getDatabase().execSQL(sql, new Object[]{conversationId, FolderType.DRAFT.value()});
            }
        });
    }

}
