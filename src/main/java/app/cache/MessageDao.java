package app.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.contact.Conversation;
import app.contact.ConversationDao;
import app.contact.model.ContactQuery;
import app.settings.AppState;
import app.util.AppUtils;

import com.almworks.sqlite4java.SQLiteBlob;
import com.almworks.sqlite4java.SQLiteConnection;

import storage.dao.schema.Property;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Conversation rows read with hand-built SQL. The ContactQuery example's fields are reused as
 * column lists and filters.
 */
public class MessageDao extends EntityCache<Conversation, ContactQuery, ConversationDao> {
    static MessageDao instance;

    public MessageDao(ConversationDao dao) {
        super(dao);
    }

    public static MessageDao getInstance() {
        // The default column list is built once, by reflection over the static Property fields of
        // ConversationDao.Properties. If reflection fails, the error is logged and the list may be
        // left partial.
        if (columns == null) {
            try {
                columns = new ArrayList<String>();
                Field[] fields = ConversationDao.Properties.class.getFields();

                for (Field f : fields) {
                    // The fields are static, so no instance is passed.
                    Object o = f.get(null);
                    if (o instanceof Property) {
                        Property p = (Property) o;
                        columns.add(p.columnName);
                    }
                }
            } catch (Exception e) {
                Logger.error("", e);
            }
        }

        if (instance == null) {
            instance = new MessageDao(Database.getConversationDao());
        }

        return instance;
    }

    public static MessageDao reloadInstance() {
        instance = null;
        return getInstance();
    }

    @Override
    void saveEntity(Conversation entity) {
        // The normalized number is derived only when missing, so a value already set is kept.
        if (entity.getPhoneNumberWithoutFormattingCharacters() == null)
            entity.setPhoneNumberWithoutFormattingCharacters(AppUtils.normalizePhoneNumber(entity.getPhoneNumber()));

        super.saveEntity(entity);
    }

    /**
     * Writes only Priority (from sequence) and LastUpdateDate for the row whose ConversationId
     * equals getContactId. All other columns are left untouched.
     */
    public void updateEntity(final Conversation conversation) {
        Database.execute(new Runnable() {
            @Override
            public void run() {
                String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?,%s=? WHERE %s=?;", "conversation", ConversationDao.Properties.Priority.columnName, ConversationDao.Properties.LastUpdateDate.columnName, ConversationDao.Properties.ConversationId.columnName);
                Database.getDatabase().execSQL(query, new Object[]{conversation.getSequence(), System.currentTimeMillis(), conversation.getContactId()});
            }
        });
    }

    static Collection<String> columns;

    public Collection<Conversation> queryEntities(ContactQuery example) {
        // getPhoneNumbers holds the columns to select; null means all columns. This sets that list
        // on the caller's example.
        if (example.getPhoneNumbers() == null)
            example.setPhoneNumbers(columns);

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        boolean backgroundImageBytesFound = false;

        int i = 0;
        for (String s : example.getPhoneNumbers()) {
            // the background image is not selected here, it is loaded separately below
            if (s.equals(ConversationDao.Properties.BackgroundImageBytes.columnName)) {
                backgroundImageBytesFound = true;
                i++;
                continue;
            }

            sql.append(s);

            // Commas follow each column by position in the full list, so none follows the last
            // one.
            if (i < example.getPhoneNumbers().size() - 1)
                sql.append(",");

            sql.append(" ");
            i++;
        }

        sql.append("FROM ");
        sql.append("conversation");

        Collection<String> selectionArgs = new ArrayList<String>();
        Collection selection = new ArrayList();
        Collection<String> order = new ArrayList<String>();

        // appendCriteria takes clauses before values, so the local named selectionArgs receives
        // the WHERE clauses and the one named selection receives the bound values.
        appendCriteria(example, selectionArgs, selection, order);
        sql.append(" ");
        appendFilters(sql, selectionArgs, order);

        SQLiteDatabase readableDatabase = Database.getDatabase();
        Collection vv = new ArrayList();
        // rawQuery accepts only strings, so every bound value is converted with toString; nulls
        // stay null.
        for (Object o : selection) {
            if (o == null)
                vv.add(null);
            else
                vv.add(o.toString());
        }

        Cursor cursor = readableDatabase.rawQuery(sql.toString(), (String[]) vv.toArray(new String[vv.size()]));

        Collection<Conversation> models = new ArrayList<Conversation>();

        while (cursor.moveToNext()) {
            Conversation model = new Conversation();

            // A column that was not selected has index -1, so its field is left unset on the
            // model.
            int conversationId = cursor.getColumnIndex(ConversationDao.Properties.ConversationId.columnName);
            if (conversationId != -1)
                model.setContactId(cursor.getLong(conversationId));

            int phoneNumber = cursor.getColumnIndex(ConversationDao.Properties.PhoneNumber.columnName);
            if (phoneNumber != -1)
                model.setPhoneNumber(cursor.getString(phoneNumber));

            int phoneNumberWithoutFormattingCharacters = cursor.getColumnIndex(ConversationDao.Properties.PhoneNumberWithoutFormattingCharacters.columnName);
            if (phoneNumberWithoutFormattingCharacters != -1)
                model.setPhoneNumberWithoutFormattingCharacters(cursor.getString(phoneNumberWithoutFormattingCharacters));

            int contactName = cursor.getColumnIndex(ConversationDao.Properties.ContactName.columnName);
            if (contactName != -1)
                model.setContactName(cursor.getString(contactName));

            int contactPhoto = cursor.getColumnIndex(ConversationDao.Properties.ContactPhoto.columnName);
            if (contactPhoto != -1)
                model.setContactPhoto(cursor.getBlob(contactPhoto));

            int contactVersion = cursor.getColumnIndex(ConversationDao.Properties.ContactVersion.columnName);
            if (contactVersion != -1)
                model.setContactVersion(cursor.getInt(contactVersion));

            int locked = cursor.getColumnIndex(ConversationDao.Properties.Locked.columnName);
            // Booleans are stored as integers, with 1 meaning true.
            if (locked != -1)
                model.setLocked(cursor.getInt(locked) == 1);

            int doNotShowNotifications = cursor.getColumnIndex(ConversationDao.Properties.DoNotShowNotifications.columnName);
            if (doNotShowNotifications != -1)
                model.setDoNotShowNotifications(cursor.getInt(doNotShowNotifications) == 1);

            int color = cursor.getColumnIndex(ConversationDao.Properties.Color.columnName);
            if (color != -1)
                model.setColor(cursor.getString(color));

            int messageNotificationRingtone = cursor.getColumnIndex(ConversationDao.Properties.MessageNotificationRingtone.columnName);
            if (messageNotificationRingtone != -1)
                model.setMessageNotificationRingtone(cursor.getString(messageNotificationRingtone));

            int orderOfColor = cursor.getColumnIndex(ConversationDao.Properties.OrderOfColor.columnName);
            if (orderOfColor != -1)
                model.setOrderOfColor(cursor.getInt(orderOfColor));

            int sequence = cursor.getColumnIndex(ConversationDao.Properties.Priority.columnName);
            if (sequence != -1)
                model.setSequence(cursor.getInt(sequence));

            int fontSize = cursor.getColumnIndex(ConversationDao.Properties.FontSize.columnName);
            if (fontSize != -1)
                model.setFontSize(cursor.getInt(fontSize));

            int font = cursor.getColumnIndex(ConversationDao.Properties.Font.columnName);
            if (font != -1)
                model.setFont(cursor.getString(font));

            int textColorForLightTheme = cursor.getColumnIndex(ConversationDao.Properties.TextColorForLightTheme.columnName);
            if (textColorForLightTheme != -1)
                model.setTextColorForLightTheme(cursor.getInt(textColorForLightTheme));

            int textColorForDarkTheme = cursor.getColumnIndex(ConversationDao.Properties.TextColorForDarkTheme.columnName);
            if (textColorForDarkTheme != -1)
                model.setTextColorForDarkTheme(cursor.getInt(textColorForDarkTheme));

            int lastUpdateDateIndex = cursor.getColumnIndex(ConversationDao.Properties.LastUpdateDate.columnName);
            if (lastUpdateDateIndex != -1) {
                // LastUpdateDate holds epoch milliseconds, as written by System.currentTimeMillis
                // in the update methods.
                Date lastUpdateDate = new Date(cursor.getLong(lastUpdateDateIndex));
                model.setLastUpdateDate(lastUpdateDate);
            }

            // Every conversation read here starts inactive.
            model.setActive(false);
            models.add(model);
        }

        cursor.close();

        // Background images are read one query per row, after the cursor is closed.
        if (backgroundImageBytesFound) {
            for (Conversation model : models) {
                byte[] bytes = loadBlob(model.getContactId());
                model.setBackgroundImageBytes(bytes);
            }
        }

        return models;
    }

    /**
     * Writes Color, OrderOfColor and LastUpdateDate only.
     */
    public void updateContent(final Conversation message) {
        Database.execute(new Runnable() {
            @Override
            public void run() {
                String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?, %s=?, %s=? WHERE %s=?;", "conversation", ConversationDao.Properties.Color.columnName, ConversationDao.Properties.OrderOfColor.columnName, ConversationDao.Properties.LastUpdateDate.columnName, ConversationDao.Properties.ConversationId.columnName);
                Database.getDatabase().execSQL(query, new Object[]{message.getColor(), message.getOrderOfColor(), System.currentTimeMillis(), message.getContactId()});
            }
        });
    }

    @Override
    public void prepare(Conversation entity) {
        AppUtils.trimEmptyStringFields(entity);
    }

    public int getMaxSequence() {
        // MAX without GROUP BY always yields one row, with NULL on an empty table, so moveToFirst
        // finds a row.
        String query = String.format(Locale.ENGLISH, "SELECT MAX(%s) FROM %s", ConversationDao.Properties.Priority.columnName, "conversation");
        Cursor cursor = Database.getDatabase().rawQuery(query, null);
        cursor.moveToFirst();

        int max = cursor.getInt(0);
        cursor.close();

        return max;
    }

    /**
     * Writes DoNotShowNotifications and LastUpdateDate only.
     */
    public void setReadFlag(final Conversation conversation) {
        Database.execute(new Runnable() {
            @Override
            public void run() {
                String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?, %s=? WHERE %s=?;", "conversation", ConversationDao.Properties.DoNotShowNotifications.columnName, ConversationDao.Properties.LastUpdateDate.columnName, ConversationDao.Properties.ConversationId.columnName);
                Database.getDatabase().execSQL(query, new Object[]{conversation.getDoNotShowNotifications(), System.currentTimeMillis(), conversation.getContactId()});
            }
        });
    }

    /**
     * Writes MessageNotificationRingtone and LastUpdateDate only.
     */
    public void updateLabel(final Conversation message) {
        Database.execute(new Runnable() {
            @Override
            public void run() {
                String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?, %s=? WHERE %s=?;", "conversation", ConversationDao.Properties.MessageNotificationRingtone.columnName, ConversationDao.Properties.LastUpdateDate.columnName, ConversationDao.Properties.ConversationId.columnName);
                Database.getDatabase().execSQL(query, new Object[]{message.getMessageNotificationRingtone(), System.currentTimeMillis(), message.getContactId()});
            }
        });
    }

    /**
     * Reads the byte length first and picks the read path from it. Below chunkSize KiB the whole
     * blob is selected in one query.
     */
    public byte[] loadBlob(Long conversationId) {
        byte[] data = null;
        String query = String.format(Locale.ENGLISH, "SELECT length(%s) FROM %s WHERE %s=%d", ConversationDao.Properties.BackgroundImageBytes.columnName, "conversation", ConversationDao.Properties.ConversationId.columnName, conversationId);
        Cursor cursor = Database.getDatabase().rawQuery(query, null);
        cursor.moveToNext();

        int length = cursor.getInt(0);
        cursor.close();

        if (length < chunkSize * 1024) {
            if (length < chunkSize * 1024) {
                String selectAsBytes = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d"
                        , ConversationDao.Properties.BackgroundImageBytes.columnName
                        , "conversation"
                        , ConversationDao.Properties.ConversationId.columnName
                        , conversationId);

                Cursor c = Database.getDatabase().rawQuery(selectAsBytes, null);
                int imageIndex = c.getColumnIndex(ConversationDao.Properties.BackgroundImageBytes.columnName);

                // ConversationId selects at most one row, so data ends as that row's blob, or null
                // if there is none.
                while (c.moveToNext()) {
                    data = c.getBlob(imageIndex);
                }

                c.close();
                return data;
            }

            data = new byte[length];
            int offset = 0;

            while (offset < length) {
                int chunkUpperBound = chunkSize;

                if (chunkUpperBound * 900 + offset > length)
                    chunkUpperBound = length;
                else
                    chunkUpperBound = chunkUpperBound * 900 + offset;

                Cursor c = Database.getDatabase().rawQuery(String.format(Locale.ENGLISH, "SELECT substr(%s,%d,%d) FROM %s WHERE %s=%d", ConversationDao.Properties.BackgroundImageBytes.columnName, offset + 1, chunkUpperBound, "conversation", ConversationDao.Properties.ConversationId.columnName, conversationId), null);

                try {
                    c.moveToNext();
                    byte[] ff = c.getBlob(0);

                    for (int j = 0; j < ff.length; j++) {
                        data[offset++] = ff[j];
                    }
                } catch (IllegalStateException e) {
                    // retry the whole read with a smaller chunk size
                    if (chunkSize > 90) {
                        chunkSize -= 90;
                        return loadBlob(conversationId);
                    }

                    throw e;
                } finally {
                    c.close();
                }
            }

            return data;
        }

        // large blobs are read directly from the database file
        SQLiteConnection s = null;
        SQLiteBlob l = null;

        try {
            // Opens the app's database file through a separate sqlite4java connection.
            String dbPath = AppState.getAppContext().getDatabasePath("messenger.sqlite").getPath();
            s = new SQLiteConnection(new File(dbPath));
            s.d();

            // The row is addressed by rowid, so ConversationId must be the table's rowid. The last
            // argument false asks for read-only access.
            l = s.blob("conversation", ConversationDao.Properties.BackgroundImageBytes.columnName, conversationId, false);
            int numBytes = l.d();
            data = new byte[numBytes];
            l.a(0, data, 0, l.d());
        } catch (Exception e) {
            // Checked failures from the direct read are rethrown unchecked.
            throw new RuntimeException(e);
        } finally {
            if (l != null)
                l.c();

            if (s != null)
                s.b();
        }

        return data;
    }

    @Override
    void appendCriteria(ContactQuery model, Collection<String> selection, Collection selectionArgs, Collection<String> order) {
        if (model.getContactId() != null) {
            // The id is formatted into the SQL rather than bound.
            selection.add(String.format(Locale.ENGLISH, "%s=%d", ConversationDao.Properties.ConversationId.columnName, model.getContactId()));
        }

        // An empty id list is skipped.
        if (model.getGroupIds() != null && !model.getGroupIds().isEmpty()) {
            StringBuilder ids = new StringBuilder();
            int i = 0;

            for (Long id : model.getGroupIds()) {
                if (i > 0)
                    ids.append(", ");

                ids.append(id);
                i++;
            }

            selection.add(String.format(Locale.ENGLISH, "%s IN (%s)", ConversationDao.Properties.ConversationId.columnName, ids.toString()));
        }

        if (model.getAccountName() != null && !model.getAccountName().trim().isEmpty()) {
            // The search text is matched against the name as typed and against the normalized
            // number with parentheses, hyphens and whitespace stripped, e.g. "(02) 123-4567"
            // becomes "021234567".
            String phoneNumber = model.getAccountName().replaceAll("[\\(\\)\\-\\s]", "");
            selection.add(String.format(Locale.ENGLISH, "(%s LIKE ? OR %s LIKE ?)", ConversationDao.Properties.ContactName.columnName, ConversationDao.Properties.PhoneNumberWithoutFormattingCharacters.columnName));
            selectionArgs.add("%" + model.getAccountName() + "%");
            selectionArgs.add("%" + phoneNumber + "%");
        }

        // isVisible keeps only rows that have a contact name.
        if (model.isVisible()) {
            selection.add(String.format(Locale.ENGLISH, "%s IS NOT NULL", ConversationDao.Properties.ContactName.columnName));
        }

        // The sort key matches only the normalized number, with the same stripping as above.
        if (model.getSortKey() != null && !model.getSortKey().trim().isEmpty()) {
            String phoneNumber = model.getSortKey().replaceAll("[\\(\\)\\-\\s]", "");
            selection.add(String.format(Locale.ENGLISH, "(%s LIKE ?)", ConversationDao.Properties.PhoneNumberWithoutFormattingCharacters.columnName));
            selectionArgs.add("%" + phoneNumber + "%");
        }

        // photoUri gives an exact match on the normalized number.
        if (model.getPhotoUri() != null) {
            selection.add(String.format(Locale.ENGLISH, "%s=?", ConversationDao.Properties.PhoneNumberWithoutFormattingCharacters.columnName));
            selectionArgs.add(AppUtils.normalizePhoneNumber(model.getPhotoUri()));
        }

        if (model.getEmails() != null && !model.getEmails().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            int i = 0;

            for (String email : model.getEmails()) {
                if (i > 0)
                    sb.append(", ");

                // Values are inlined as SQL literals, with quotes doubled: a'b becomes 'a''b'.
                sb.append("'");
                sb.append(AppUtils.normalizePhoneNumber(email).replace("'", "''"));
                sb.append("'");

                i++;
            }

            selection.add(String.format(Locale.ENGLISH, "%s IN (%s)",
                    ConversationDao.Properties.PhoneNumberWithoutFormattingCharacters.columnName
                    , sb.toString()));
        }

        // isDeleted orders by contact name, ascending.
        if (model.isDeleted()) {
            order.add(String.format(Locale.ENGLISH, "%s ASC", ConversationDao.Properties.ContactName.columnName));
        }
    }

    /**
     * Replaces the background image bytes and LastUpdateDate only.
     */
    public void updateBackgroundImage(final Conversation conversation) {
        Database.execute(new Runnable() {
            @Override
            public void run() {
                String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?,%s=? WHERE %s=?;", "conversation", ConversationDao.Properties.BackgroundImageBytes.columnName, ConversationDao.Properties.LastUpdateDate.columnName, ConversationDao.Properties.ConversationId.columnName);
                Database.getDatabase().execSQL(query, new Object[]{conversation.getBackgroundImageBytes(), System.currentTimeMillis(), conversation.getContactId()});
            }
        });
    }
}
