/*
 * Stores and reads conversation rows, building the SQL by hand for reads and single-column updates
 * rather than going through the generated DAO. getInstance first collects the column names from
 * ConversationDao.Properties by reflection. queryEntities uses that list as the default SELECT
 * list, fills each Conversation only from the columns it selected, then fetches background images
 * row by row through loadBlob. loadBlob reads small images with a plain query and larger ones
 * through a separate sqlite4java connection on the database file. Each narrow update method runs
 * one UPDATE in a transaction and stamps lastUpdateDate with the current time in milliseconds.
 */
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

import de.greenrobot.dao.Property;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class MessageDao extends EntityCache<Conversation, ContactQuery, ConversationDao> {
    static MessageDao instance;

    public MessageDao(ConversationDao dao) {
        super(dao);
    }

    /**
     * Reflection reads each public static field of ConversationDao.Properties and keeps the column
     * name of every field holding a Property. The list is assigned before the loop, so if reading
     * a field fails, the error is logged, the names gathered so far remain and the list is not
     * rebuilt on later calls.
     */
    public static MessageDao getInstance() {
        if (columns == null) {
            try {
                columns = new ArrayList<String>();
                Field[] fields = ConversationDao.Properties.class.getFields();

                for (Field f : fields) {
                    Object o = f.get(null);
                    if (o instanceof Property) {
                        Property p = (Property) o;
                        columns.add(p.columnName);
                    }
                }
            } catch (Exception e) {
                logger.error("", e);
            }
        }

        // Created once from the store's conversation DAO; reloadInstance drops it so the next call
        // builds a new one.
        if (instance == null) {
            instance = new MessageDao(store.getConversationDao());
        }

        return instance;
    }

    public static MessageDao reloadInstance() {
        instance = null;
        return getInstance();
    }

    @Override
    void saveEntity(Conversation entity) {
        // Derives the normalized number from the formatted one only when the caller has not set
        // it.
        if (entity.getPhoneNumberWithoutFormattingCharacters() == null)
            entity.phoneNumberWithoutFormattingCharacters = AppUtils.normalizePhoneNumber(entity.getPhoneNumber());

        super.saveEntity(entity);
    }

    /**
     * Writes only priority and lastUpdateDate for the row with this conversationId, so other
     * changed fields on the object are not saved.
     */
    public void updateEntity(final Conversation conversation) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?,%s=? WHERE %s=?;", "conversation", ConversationDao.Properties.priority.columnName, ConversationDao.Properties.lastUpdateDate.columnName, ConversationDao.Properties.conversationId.columnName);
                store.getDatabase().execSQL(query, new Object[]{conversation.priority, System.currentTimeMillis(), conversation.conversationId});
            }
        });
    }

    /**
     * Writes every column of the conversation (contact name, photo, version, colours...).
     */
    public void updateAllColumns(final Conversation conversation) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                // Empty string fields are trimmed before the full-row update, and lastUpdateDate
                // is set on the object itself so the caller also sees the new time.
                prepare(conversation);
                conversation.setLastUpdateDate(new Date());
                dao.update(conversation);
            }
        });
    }

    /**
     * Filled by getInstance and shared as the default column list. getInstance must have run
     * before queryEntities receives an example without names, or the loop below iterates a null
     * list.
     */
    static Collection<String> columns;

    public Collection<Conversation> queryEntities(ContactQuery example) {
        // getNames holds the columns to select; null means all columns. This sets that list
        // on the caller's example.
        if (example.getNames() == null)
            example.setNames(columns);

        // Trace: with names a, the background image column and b, this builds "SELECT a ,b FROM
        // conversation". The space after each name keeps it apart from the next token.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        boolean backgroundImageBytesFound = false;

        int i = 0;
        for (String s : example.getNames()) {
            // the background image is not selected here, it is loaded separately below
            if (s.equals(ConversationDao.Properties.backgroundImageBytes.columnName)) {
                backgroundImageBytesFound = true;
                continue;
            }

            // A comma goes before every selected column but the first, so a skipped background
            // image column leaves none dangling.
            if (i > 0)
                sql.append(",");

            sql.append(s);
            sql.append(" ");
            i++;
        }

        sql.append("FROM ");
        sql.append("conversation");

        // The names are crossed: appendCriteria puts WHERE fragments into the list called
        // selectionArgs and bound values into the one called selection. The first list goes to
        // appendFilters with the order list, and the second becomes the rawQuery arguments.
        Collection<String> selectionArgs = new ArrayList<String>();
        Collection selection = new ArrayList();
        Collection<String> order = new ArrayList<String>();

        appendCriteria(example, selectionArgs, selection, order);
        sql.append(" ");
        appendFilters(sql, selectionArgs, order);

        SQLiteDatabase readableDatabase = store.getDatabase();
        // rawQuery accepts only strings, so each bound value is converted with toString (a Long 42
        // becomes "42"), while null entries stay null.
        Collection vv = new ArrayList();
        for (Object o : selection) {
            if (o == null)
                vv.add(null);
            else
                vv.add(o.toString());
        }

        Cursor cursor = readableDatabase.rawQuery(sql.toString(), (String[]) vv.toArray(new String[vv.size()]));

        Collection<Conversation> models = new ArrayList<Conversation>();

        // A field is read only when its column was selected, because getColumnIndex returns -1
        // otherwise, so unselected fields keep the defaults of a new Conversation.
        while (cursor.moveToNext()) {
            Conversation model = new Conversation();

            int conversationId = cursor.getColumnIndex(ConversationDao.Properties.conversationId.columnName);
            if (conversationId != -1)
                model.conversationId = cursor.getLong(conversationId);

            int phoneNumber = cursor.getColumnIndex(ConversationDao.Properties.phoneNumber.columnName);
            if (phoneNumber != -1)
                model.phoneNumber = cursor.getString(phoneNumber);

            int phoneNumberWithoutFormattingCharacters = cursor.getColumnIndex(ConversationDao.Properties.phoneNumberWithoutFormattingCharacters.columnName);
            if (phoneNumberWithoutFormattingCharacters != -1)
                model.phoneNumberWithoutFormattingCharacters = cursor.getString(phoneNumberWithoutFormattingCharacters);

            int contactName = cursor.getColumnIndex(ConversationDao.Properties.contactName.columnName);
            if (contactName != -1)
                model.contactName = cursor.getString(contactName);

            int contactPhoto = cursor.getColumnIndex(ConversationDao.Properties.contactPhoto.columnName);
            if (contactPhoto != -1)
                model.contactPhoto = cursor.getBlob(contactPhoto);

            int contactVersion = cursor.getColumnIndex(ConversationDao.Properties.contactVersion.columnName);
            if (contactVersion != -1)
                model.contactVersion = cursor.getInt(contactVersion);

            int locked = cursor.getColumnIndex(ConversationDao.Properties.locked.columnName);
            // Flags are stored as integers, and only 1 counts as true.
            if (locked != -1)
                model.locked = cursor.getInt(locked) == 1;

            int doNotShowNotifications = cursor.getColumnIndex(ConversationDao.Properties.doNotShowNotifications.columnName);
            if (doNotShowNotifications != -1)
                model.doNotShowNotifications = cursor.getInt(doNotShowNotifications) == 1;

            int color = cursor.getColumnIndex(ConversationDao.Properties.color.columnName);
            if (color != -1)
                model.color = cursor.getString(color);

            int messageNotificationRingtone = cursor.getColumnIndex(ConversationDao.Properties.messageNotificationRingtone.columnName);
            if (messageNotificationRingtone != -1)
                model.messageNotificationRingtone = cursor.getString(messageNotificationRingtone);

            int orderOfColor = cursor.getColumnIndex(ConversationDao.Properties.orderOfColor.columnName);
            if (orderOfColor != -1)
                model.orderOfColor = cursor.getInt(orderOfColor);

            int sequence = cursor.getColumnIndex(ConversationDao.Properties.priority.columnName);
            if (sequence != -1)
                model.priority = cursor.getInt(sequence);

            int fontSize = cursor.getColumnIndex(ConversationDao.Properties.fontSize.columnName);
            if (fontSize != -1)
                model.fontSize = cursor.getInt(fontSize);

            int font = cursor.getColumnIndex(ConversationDao.Properties.font.columnName);
            if (font != -1)
                model.font = cursor.getString(font);

            int textColorForLightTheme = cursor.getColumnIndex(ConversationDao.Properties.textColorForLightTheme.columnName);
            if (textColorForLightTheme != -1)
                model.textColorForLightTheme = cursor.getInt(textColorForLightTheme);

            int textColorForDarkTheme = cursor.getColumnIndex(ConversationDao.Properties.textColorForDarkTheme.columnName);
            if (textColorForDarkTheme != -1)
                model.textColorForDarkTheme = cursor.getInt(textColorForDarkTheme);

            // The column holds epoch milliseconds, the same unit the update methods write with
            // System.currentTimeMillis().
            int lastUpdateDateIndex = cursor.getColumnIndex(ConversationDao.Properties.lastUpdateDate.columnName);
            if (lastUpdateDateIndex != -1) {
                Date lastUpdateDate = new Date(cursor.getLong(lastUpdateDateIndex));
                model.setLastUpdateDate(lastUpdateDate);
            }

            // Every loaded conversation starts out inactive.
            model.active = false;
            models.add(model);
        }

        // The cursor is closed before image loading, which runs its own queries: one loadBlob call
        // for each returned conversation.
        cursor.close();

        if (backgroundImageBytesFound) {
            for (Conversation model : models) {
                byte[] bytes = loadBlob(model.conversationId);
                model.backgroundImageBytes = bytes;
            }
        }

        return models;
    }

    public void updateColor(final Conversation message) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?, %s=?, %s=? WHERE %s=?;", "conversation", ConversationDao.Properties.color.columnName, ConversationDao.Properties.orderOfColor.columnName, ConversationDao.Properties.lastUpdateDate.columnName, ConversationDao.Properties.conversationId.columnName);
                store.getDatabase().execSQL(query, new Object[]{message.getColor(), message.getOrderOfColor(), System.currentTimeMillis(), message.conversationId});
            }
        });
    }

    @Override
    public void prepare(Conversation entity) {
        AppUtils.trimEmptyStringFields(entity);
    }

    public int getMaxPriority() {
        // Reads the single aggregate column, the highest priority across all conversations.
        String query = String.format(Locale.ENGLISH, "SELECT MAX(%s) FROM %s", ConversationDao.Properties.priority.columnName, "conversation");
        Cursor cursor = store.getDatabase().rawQuery(query, null);
        cursor.moveToFirst();

        int max = cursor.getInt(0);
        cursor.close();

        return max;
    }

    public void updateDoNotShowNotifications(final Conversation conversation) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?, %s=? WHERE %s=?;", "conversation", ConversationDao.Properties.doNotShowNotifications.columnName, ConversationDao.Properties.lastUpdateDate.columnName, ConversationDao.Properties.conversationId.columnName);
                // Android binds the boolean as 1 or 0, which queryEntities reads back by comparing
                // with 1.
                store.getDatabase().execSQL(query, new Object[]{conversation.doNotShowNotifications, System.currentTimeMillis(), conversation.conversationId});
            }
        });
    }

    public void updateRingtone(final Conversation message) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?, %s=? WHERE %s=?;", "conversation", ConversationDao.Properties.messageNotificationRingtone.columnName, ConversationDao.Properties.lastUpdateDate.columnName, ConversationDao.Properties.conversationId.columnName);
                // Only the ringtone and the update time change; the row is found by
                // conversationId.
                store.getDatabase().execSQL(query, new Object[]{message.getMessageNotificationRingtone(), System.currentTimeMillis(), message.conversationId});
            }
        });
    }

    public byte[] loadBlob(Long conversationId) {
        byte[] data = null;
        // The blob length is fetched first to choose a read path. The id is formatted into the SQL
        // with %d instead of being bound.
        String query = String.format(Locale.ENGLISH, "SELECT length(%s) FROM %s WHERE %s=%d", ConversationDao.Properties.backgroundImageBytes.columnName, "conversation", ConversationDao.Properties.conversationId.columnName, conversationId);
        Cursor cursor = store.getDatabase().rawQuery(query, null);
        cursor.moveToNext();

        int length = cursor.getInt(0);
        cursor.close();

        // The threshold is chunkSize multiplied by 1024 bytes; images shorter than that are read
        // with a plain SELECT of the column.
        if (length < chunkSize * 1024) {
            if (length < chunkSize * 1024) {
                String selectAsBytes = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d"
                        , ConversationDao.Properties.backgroundImageBytes.columnName
                        , "conversation"
                        , ConversationDao.Properties.conversationId.columnName
                        , conversationId);

                Cursor c = store.getDatabase().rawQuery(selectAsBytes, null);
                int imageIndex = c.getColumnIndex(ConversationDao.Properties.backgroundImageBytes.columnName);

                // If no row matches, data stays null and null is returned.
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

                Cursor c = store.getDatabase().rawQuery(String.format(Locale.ENGLISH, "SELECT substr(%s,%d,%d) FROM %s WHERE %s=%d", ConversationDao.Properties.backgroundImageBytes.columnName, offset + 1, chunkUpperBound, "conversation", ConversationDao.Properties.conversationId.columnName, conversationId), null);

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
            String dbPath = AppState.getAppContext().getDatabasePath("messenger.sqlite").getPath();
            s = new SQLiteConnection(new File(dbPath));
            s.open();

            // Opens the blob read-only (last argument false), using conversationId as the row id,
            // and copies its full size into a new array.
            l = s.blob("conversation", ConversationDao.Properties.backgroundImageBytes.columnName, conversationId, false);
            int numBytes = l.getSize();
            data = new byte[numBytes];
            l.read(0, data, 0, l.getSize());
        } catch (Exception e) {
            // Any failure is rethrown unchecked, and both handles are disposed in the finally
            // block whether the read succeeded or not.
            throw new RuntimeException(e);
        } finally {
            if (l != null)
                l.dispose();

            if (s != null)
                s.dispose();
        }

        return data;
    }

    @Override
    void appendCriteria(ContactQuery model, Collection<String> selection, Collection selectionArgs, Collection<String> order) {
        // The id is formatted into the fragment with %d, so no bound argument is added for it.
        if (model.getConversationId() != null) {
            selection.add(String.format(Locale.ENGLISH, "%s=%d", ConversationDao.Properties.conversationId.columnName, model.getConversationId()));
        }

        // An empty id list is skipped, since it would yield an empty IN (); ids 3 and 7 give "IN
        // (3, 7)".
        if (model.getConversationIds() != null && !model.getConversationIds().isEmpty()) {
            StringBuilder ids = new StringBuilder();
            int i = 0;

            for (Long id : model.getConversationIds()) {
                if (i > 0)
                    ids.append(", ");

                ids.append(id);
                i++;
            }

            selection.add(String.format(Locale.ENGLISH, "%s IN (%s)", ConversationDao.Properties.conversationId.columnName, ids.toString()));
        }

        // Blank queries are ignored. The name gets the raw query, and the normalized column gets
        // the query with parentheses, hyphens and whitespace removed; "(02) 555-1" binds "%(02)
        // 555-1%" and "%025551%".
        if (model.getQuery() != null && !model.getQuery().trim().isEmpty()) {
            String phoneNumber = model.getQuery().replaceAll("[\\(\\)\\-\\s]", "");
            selection.add(String.format(Locale.ENGLISH, "(%s LIKE ? OR %s LIKE ?)", ConversationDao.Properties.contactName.columnName, ConversationDao.Properties.phoneNumberWithoutFormattingCharacters.columnName));
            selectionArgs.add("%" + model.getQuery() + "%");
            selectionArgs.add("%" + phoneNumber + "%");
        }

        // isNamedOnly keeps only rows that have a contact name.
        if (model.isNamedOnly()) {
            selection.add(String.format(Locale.ENGLISH, "%s IS NOT NULL", ConversationDao.Properties.contactName.columnName));
        }

        // The partial number matches only the normalized number, with the same stripping as above.
        if (model.getPartialNumber() != null && !model.getPartialNumber().trim().isEmpty()) {
            String phoneNumber = model.getPartialNumber().replaceAll("[\\(\\)\\-\\s]", "");
            selection.add(String.format(Locale.ENGLISH, "(%s LIKE ?)", ConversationDao.Properties.phoneNumberWithoutFormattingCharacters.columnName));
            selectionArgs.add("%" + phoneNumber + "%");
        }

        // number gives an exact match on the normalized number.
        if (model.getNumber() != null) {
            selection.add(String.format(Locale.ENGLISH, "%s=?", ConversationDao.Properties.phoneNumberWithoutFormattingCharacters.columnName));
            selectionArgs.add(AppUtils.normalizePhoneNumber(model.getNumber()));
        }

        // Each number is normalized, its single quotes are doubled, and it is wrapped in quotes
        // and written into the SQL as a literal list, so normalized numbers a and b give "IN ('a',
        // 'b')".
        if (model.getNumbers() != null && !model.getNumbers().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            int i = 0;

            for (String number : model.getNumbers()) {
                if (i > 0)
                    sb.append(", ");

                sb.append("'");
                sb.append(AppUtils.normalizePhoneNumber(number).replace("'", "''"));
                sb.append("'");

                i++;
            }

            selection.add(String.format(Locale.ENGLISH, "%s IN (%s)",
                    ConversationDao.Properties.phoneNumberWithoutFormattingCharacters.columnName
                    , sb.toString()));
        }

        // isOrderByName orders by contact name, ascending.
        if (model.isOrderByName()) {
            order.add(String.format(Locale.ENGLISH, "%s ASC", ConversationDao.Properties.contactName.columnName));
        }
    }

    /**
     * Replaces the whole background image blob and the update time for the row with this
     * conversationId.
     */
    public void updateBackgroundImage(final Conversation conversation) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?,%s=? WHERE %s=?;", "conversation", ConversationDao.Properties.backgroundImageBytes.columnName, ConversationDao.Properties.lastUpdateDate.columnName, ConversationDao.Properties.conversationId.columnName);
                store.getDatabase().execSQL(query, new Object[]{conversation.getBackgroundImageBytes(), System.currentTimeMillis(), conversation.conversationId});
            }
        });
    }
}
