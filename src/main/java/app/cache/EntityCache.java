/*
 * Base for the entity caches. All subclasses share one static DaoSession, store, opened through
 * DatabaseHelper, and each instance wraps one DAO taken from it. Writes run inside store.runInTx
 * and call the subclass's prepare hook before inserting or updating; an id of null, 0 or -1 means
 * insert, and a random id is assigned. Queries turn a model object into clause text: the
 * subclass's appendCriteria fills predicate, parameter and sort lists, and appendClauses joins
 * them. openDatabase or initializeCaches must run before any cache is built or written through,
 * because the DAOs and transactions all come from store.
 */
package app.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

import app.model.ColorPreset;
import app.model.ListItemType;
import app.model.ThemeMode;
import app.contact.AbstractEntity;
import app.contact.Attachment;
import app.contact.ConversationKey;
import app.contact.DaoMaster;
import app.contact.DaoSession;
import app.contact.Folder;
import app.contact.MmsMessage;
import app.contact.SettingsDao;
import app.contact.model.BaseModel;
import app.settings.AppState;
import app.util.AppUtils;
import de.greenrobot.dao.AbstractDao;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public abstract class EntityCache<T extends AbstractEntity, U extends BaseModel, V extends AbstractDao<T, Long>> {

    /**
     * Shared source of the random ids given to new entities and to the default settings row.
     */
    public static Random random = new SecureRandom();
    /**
     * The one session shared by every cache. It is null until openDatabase runs, and null again
     * after closeDatabase.
     */
    static DaoSession store;
    static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("kite");
    V dao;
    /**
     * Used by AttachmentCache.readData as a size unit: the single-query limit is chunkSize * 1024
     * bytes, and each chunked read covers chunkSize * 900 bytes. It is lowered in steps of 90
     * after a failed chunk read and stays lowered for this instance.
     */
    int chunkSize = 900;

    public EntityCache(V dao) {
        this.dao = dao;
    }

    /**
     * Sets store to null first so that openDatabase cannot return early. It then rebuilds every
     * cache singleton so each one takes its DAO from the new session. Cache objects obtained
     * before this call keep DAOs from the old session.
     */
    public static void initializeCaches(Context context) {
        store = null;

        openDatabase(context);

        ApnCache.reset();
        AttachmentCache.reset();
        BlockedNumberDao.reloadInstance();
        BlockedMessageCache.reloadInstance();
        MessageDao.reloadInstance();
        PlaceholderDao.reloadInstance();
        FolderDao.recreate();
        MessageDao2.resetInstance();
        DownloadNotificationDao.resetInstance();
        SettingsStore.resetInstance();
        MessageStore.resetInstance();
        NumberRuleDao.instance = null;
    }

    /**
     * Does nothing when a session already exists, so repeated calls share one database.
     * getWritableDatabase creates or upgrades the file through DatabaseHelper on first use.
     */
    public static void openDatabase(Context context) {
        if (store != null) {
            return;
        }

        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // DaoMaster wraps the open database, and newSession gives the session that every cache DAO
        // comes from.
        store = (new DaoMaster(db)).newSession();
    }

    /**
     * Requires an open session. Afterwards store stays null until openDatabase runs again.
     */
    public static void closeDatabase() {
        store.getDatabase().close();
        store = null;
    }

    public final void save(T entity) {
        saveAndNotify(entity, true);
    }

    /**
     * Runs synchronously on the calling thread inside a transaction and always inserts, whatever
     * the id; save chooses between insert and update instead.
     */
    public final void saveAsync(final T entity) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                prepare(entity);
                saveEntity(entity);
            }
        });
    }

    /**
     * One transaction covers the whole collection, so an exception on any entity rolls back the
     * ones already inserted.
     */
    public void saveAll(Collection<T> collection) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                for (T entity : collection) {
                    prepare(entity);
                    saveEntity(entity);
                }
            }
        });
    }

    /**
     * Always updates and never inserts; as with the other writes except delete, prepare runs
     * first.
     */
    public final void updateAsync(final T entity) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                prepare(entity);
                updateEntity(entity);
            }
        });
    }

    /**
     * Unlike the other writes, this does not call prepare before deleting.
     */
    public void delete(final T entity) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                deleteEntity(entity);
            }
        });
    }

    /**
     * Chooses insert for an id of null, 0 or -1, and update for any other id. Both steps and the
     * optional change key run inside one transaction.
     */
    public final void saveAndNotify(final T entity, final boolean notify) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                prepare(entity);
                if (entity.getId() == null || entity.getId() == 0 || entity.getId() == -1) {
                    saveEntity(entity);
                } else {
                    updateEntity(entity);
                }

                // A change key is queued only when both the caller's notify flag and
                // shouldNotify() are true.
                if (notify && shouldNotify()) {
                    ListItemType listItemType = null;

                    if (entity instanceof MmsMessage) {
                        listItemType = ListItemType.SETTINGS;
                    } else if (entity instanceof Folder) {
                        listItemType = ListItemType.FOLDER;
                    } else if (entity instanceof Attachment) {
                        listItemType = ListItemType.ATTACHMENT;
                    }

                    // viewType carries the list view type and entityId the entity id, so the key
                    // identifies which kind of row changed.
                    ConversationKey key = new ConversationKey();
                    key.viewType = listItemType.getViewType();
                    key.entityId = entity.getId();

                    PlaceholderDao.getInstance().saveAsync(key);
                }
            }
        });
    }

    /**
     * Global gate that saveAndNotify checks in addition to the caller's notify flag.
     */
    public static boolean shouldNotify() {
        return false;
    }

    public abstract void prepare(T entity);

    /**
     * A null query lists every row through an empty raw WHERE. Otherwise the DAO places this text
     * after its own SELECT ... FROM part, so the text holds only clauses. Parameters are bound in
     * the order appendCriteria added them.
     */
    public Collection<T> queryEntities(U modelQuery) {
        if (modelQuery == null) {
            return dao.queryRawCreate("").list();
        }

        StringBuilder builder = new StringBuilder(" ");

        ArrayList<String> predicates = new ArrayList<String>();
        Collection<Object> parameters = new ArrayList<Object>();
        ArrayList<String> sortOrders = new ArrayList<String>();

        appendCriteria(modelQuery, predicates, parameters, sortOrders);
        appendFilters(builder, predicates, sortOrders);

        return dao.queryRawCreate(builder.toString(), parameters.toArray(new Object[parameters.size()])).list();
    }

    /**
     * Same as appendClauses with no GROUP BY.
     */
    static void appendFilters(StringBuilder builder, Collection<String> predicates, Collection<String> sortOrders) {
        appendClauses(builder, predicates, new ArrayList<String>(), sortOrders);
    }

    /**
     * Appends WHERE, GROUP BY and ORDER BY, each only when its list is non-empty. WHERE gets no
     * leading space, so callers end the builder with one. For example, a builder holding " ",
     * predicates [a=1, b=2] and sortOrders [c DESC] becomes " WHERE a=1 AND b=2 ORDER BY c DESC".
     * Predicates are joined only with AND.
     */
    static void appendClauses(StringBuilder builder, Collection<String> predicates, Collection<String> groupBys, Collection<String> sortOrders) {
        int index = 0;

        for (String predicate: predicates) {
            if (index == 0) {
                builder.append("WHERE ");
            } else {
                builder.append(" AND ");
            }

            builder.append(predicate);

            index++;
        }

        index = 0;

        for (String groupBy : groupBys) {
            if (index == 0) {
                builder.append(" GROUP BY ");
            } else {
                builder.append(", ");
            }

            builder.append(groupBy);

            index++;
        }

        index = 0;

        for (String order : sortOrders) {
            if (index == 0) {
                builder.append(" ORDER BY ");
            } else {
                builder.append(", ");
            }

            builder.append(order);

            index++;
        }
    }

    void deleteEntity(T entity) {
        dao.delete(entity);
    }

    /**
     * Fills in what an insert needs: a random id when none was set (null, 0 or -1), and the
     * current time when lastUpdateDate is empty. Values already present are kept.
     */
    void saveEntity(T entity) {
        if (entity.getId() == null || entity.getId() == 0 || entity.getId() == -1) {
            entity.setId(random.nextLong());
        }

        if (entity.getLastUpdateDate() == null) {
            entity.setLastUpdateDate(new Date());
        }

        dao.insert(entity);
    }

    void updateEntity(T entity) {
        // A dirty entity keeps the lastUpdateDate it carries; any other entity is stamped with the
        // current time before the update.
        if (!entity.dirty) {
            entity.setLastUpdateDate(new Date());
        }

        dao.update(entity);
    }

    abstract void appendCriteria(U criteria, Collection<String> predicates, Collection parameters, Collection<String> sortOrders);

    /**
     * When enabled, logs each query's SQL at warn level before creating the standard SQLiteCursor.
     * DatabaseHelper turns logging on from AppState.getTrialActive().
     */
    private static class LoggingCursorFactory implements SQLiteDatabase.CursorFactory {
        private boolean logQueries = false;

        public LoggingCursorFactory(boolean logQueries) {
            this.logQueries = logQueries;
        }

        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
            if (logQueries) {
                logger.warn(query.toString());
            }

            return new SQLiteCursor(db, masterQuery, editTable, query);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Opens the file messenger.sqlite at schema version 11. AttachmentCache.readData opens
            // the same file name directly, and onUpgrade handles any version older than 11.
            super(context, "messenger.sqlite", new LoggingCursorFactory(AppState.getTrialActive()), 11);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates every table, then inserts the single default settings row as literal SQL.
            DaoMaster.createAllTables(db, false);

            // 300 * 1024 = 307,200 bytes.
            Integer maximumMmsSizeInBytes = 300 * 1024;

            if (AppUtils.isMarketAvailable()) {
                AppUtils.getInstallerPackageName();
            }

            // Both loops below walk this map's keySet, so the column list and the value list come
            // out in the same insertion order.
            Map<String, Object> defaultSettings = new LinkedHashMap<String, Object>();

            defaultSettings.put(SettingsDao.SettingsProperties.settingsId.columnName, random.nextLong());
            defaultSettings.put(SettingsDao.SettingsProperties.theme.columnName, ThemeMode.LIGHT.value());
            defaultSettings.put(SettingsDao.SettingsProperties.colorScheme.columnName, ColorPreset.SKY_BLUE.value());
            defaultSettings.put(SettingsDao.SettingsProperties.fontSize.columnName, 16);
            defaultSettings.put(SettingsDao.SettingsProperties.font.columnName, null);
            defaultSettings.put(SettingsDao.SettingsProperties.textColorForLightTheme.columnName, null);
            defaultSettings.put(SettingsDao.SettingsProperties.textColorForDarkTheme.columnName, null);
            defaultSettings.put(SettingsDao.SettingsProperties.messageNotificationRingtone.columnName, null);
            defaultSettings.put(SettingsDao.SettingsProperties.maximumMmsSizeInBytes.columnName, maximumMmsSizeInBytes);
            defaultSettings.put(SettingsDao.SettingsProperties.sendGroupMessagesAsMultipleSmsMessages.columnName, 0);
            defaultSettings.put(SettingsDao.SettingsProperties.messageSendingDelayInSeconds.columnName, 0);
            // Stored as epoch milliseconds.
            defaultSettings.put(SettingsDao.SettingsProperties.lastUpdateDate.columnName, System.currentTimeMillis());

            StringBuilder builder = new StringBuilder();

            builder.append("INSERT INTO ");
            builder.append("settings");
            builder.append(" (");

            int j = 0;

            for (String fieldName : defaultSettings.keySet()) {
                if (j > 0) {
                    builder.append(",");
                }

                builder.append(fieldName);

                j++;
            }

            builder.append(")  VALUES(");

            j = 0;

            for (String fieldName : defaultSettings.keySet()) {
                if (j > 0) {
                    builder.append(",");
                }

                Object value = defaultSettings.get(fieldName);

                // Numbers are written bare, null as the keyword null, and every other value
                // wrapped in single quotes. For example, fontSize gives 16, and a String value x
                // gives 'x'.
                if (value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double) {
                    builder.append(value.toString());
                } else {
                    if (value != null) {
                        builder.append("'");
                        builder.append(value.toString());
                        builder.append("'");
                    } else {
                        builder.append("null");
                    }
                }

                j++;
            }

            builder.append(");");

            db.execSQL(builder.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every database below version 11 takes this one path, however old it is. Settings,
            // conversation and message are each rebuilt the same way: rename to a tmp_ table,
            // create with the new layout, copy across with INSERT ... SELECT naming each column,
            // then drop the tmp_ table.
            if (oldVersion < 11) {
                // rename settings table
                db.execSQL("ALTER TABLE settings RENAME TO tmp_settings");

                db.execSQL("CREATE TABLE 'settings' (" +
                        "'settings_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: settingsId
                        "'theme' TEXT NOT NULL ," + // 1: theme
                        "'color_scheme' TEXT NOT NULL ," + // 2: colorScheme
                        "'font_size' REAL NOT NULL ," + // 3: fontSize
                        "'font' TEXT," + // 4: font
                        "'text_color_for_light_theme' INTEGER," + // 5: textColorForLightTheme
                        "'text_color_for_dark_theme' INTEGER," + // 6: textColorForDarkTheme
                        "'message_notification_ringtone' TEXT," + // 7: messageNotificationRingtone
                        "'maximum_mms_size_in_bytes' INTEGER NOT NULL ," + // 8: maximumMmsSizeInBytes
                        "'send_group_messages_as_multiple_sms_messages' INTEGER NOT NULL ," + // 9: sendGroupMessagesAsMultipleSmsMessages
                        "'message_sending_delay_in_seconds' INTEGER NOT NULL ," + // 10: messageSendingDelayInSeconds
                        "'last_update_date' INTEGER NOT NULL );"); // 11: lastUpdateDate

                // Copies the existing settings. message_notification_ringtone is not carried over
                // and starts as null, and the last two integer columns are set to 0 through the
                // quoted '%d' placeholders.
                db.execSQL(String.format(Locale.ENGLISH, "INSERT INTO settings" +
                                "(settings_id,theme,color_scheme,font_size,font,text_color_for_light_theme,text_color_for_dark_theme,message_notification_ringtone,maximum_mms_size_in_bytes,send_group_messages_as_multiple_sms_messages,message_sending_delay_in_seconds,last_update_date)" +
                                " SELECT " +
                                "settings_id,theme,color_scheme,font_size,font,text_color_for_light_theme,text_color_for_dark_theme,null                         " +
                                ",maximum_mms_size_in_bytes,'%d'                                        " +
                                ",'%d'                            ,last_update_date FROM tmp_settings;",
                        0, 0));

                // remove the old table
                db.execSQL("DROP TABLE tmp_settings;");

                // rename conversation table
                db.execSQL("ALTER TABLE conversation RENAME TO tmp_conversation");

                db.execSQL("CREATE TABLE 'conversation' (" +
                        "'conversation_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: conversationId
                        "'phone_number' TEXT NOT NULL ," + // 1: phoneNumber
                        "'phone_number_without_formatting_characters' TEXT NOT NULL ," + // 2: phoneNumberWithoutFormattingCharacters
                        "'contact_name' TEXT," + // 3: contactName
                        "'contact_photo' BLOB," + // 4: contactPhoto
                        "'contact_version' INTEGER," + // 5: contactVersion
                        "'locked' INTEGER NOT NULL ," + // 6: locked
                        "'do_not_show_notifications' INTEGER NOT NULL ," + // 7: doNotShowNotifications
                        "'color' TEXT," + // 8: color
                        "'order_of_color' INTEGER," + // 9: orderOfColor
                        "'background_image_bytes' BLOB," + // 10: backgroundImageBytes
                        "'message_notification_ringtone' TEXT," + // 11: messageNotificationRingtone
                        "'priority' INTEGER," + // 12: priority
                        "'font_size' INTEGER," + // 13: fontSize
                        "'font' TEXT," + // 14: font
                        "'text_color_for_light_theme' INTEGER," + // 15: textColorForLightTheme
                        "'text_color_for_dark_theme' INTEGER," + // 16: textColorForDarkTheme
                        "'last_update_date' INTEGER NOT NULL );"); // 17: lastUpdateDate

                // background_image_bytes and message_notification_ringtone are not copied and
                // start as null; every other column is copied by name.
                db.execSQL("INSERT INTO conversation" +
                        "(conversation_id,phone_number,phone_number_without_formatting_characters,contact_name,contact_photo" +
                        ",contact_version,locked,do_not_show_notifications,color,order_of_color,background_image_bytes,message_notification_ringtone" +
                        ",priority,font_size,font,text_color_for_light_theme,text_color_for_dark_theme,last_update_date)" +
                        " SELECT " +
                        "conversation_id,phone_number,phone_number_without_formatting_characters,contact_name,contact_photo" +
                        ",contact_version,locked,do_not_show_notifications,color,order_of_color,null                  ,null                         " +
                        ",priority,font_size,font,text_color_for_light_theme,text_color_for_dark_theme,last_update_date FROM tmp_conversation;");

                // remove the old table
                db.execSQL("DROP TABLE tmp_conversation;");

                // rename message table
                db.execSQL("ALTER TABLE message RENAME TO tmp_message");

                db.execSQL("CREATE TABLE 'message' (" +
                        "'message_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: messageId
                        "'conversation_id' INTEGER NOT NULL ," + // 1: conversationId
                        "'folder_id' INTEGER," + // 2: folderId
                        "'phone_number_without_formatting_characters' TEXT NOT NULL ," + // 3: phoneNumberWithoutFormattingCharacters
                        "'contact_name' TEXT," + // 4: contactName
                        "'text' TEXT NOT NULL ," + // 5: text
                        "'type' TEXT NOT NULL ," + // 6: type
                        "'status' TEXT NOT NULL ," + // 7: status
                        "'service_type' TEXT NOT NULL ," + // 8: serviceType
                        "'locked' INTEGER NOT NULL ," + // 9: locked
                        "'deleted' INTEGER NOT NULL ," + // 10: deleted
                        "'read' INTEGER NOT NULL ," + // 11: read
                        "'date' INTEGER NOT NULL ," + // 12: date
                        "'sim_serial_number' TEXT," + // 13: simSerialNumber
                        "'last_update_date' INTEGER NOT NULL );"); // 14: lastUpdateDate

                // folder_id starts as null for every migrated message.
                db.execSQL("INSERT INTO message" +
                        "(message_id,conversation_id,folder_id,phone_number_without_formatting_characters,contact_name" +
                        ",text,type,status,service_type,locked,deleted,read,date" +
                        ",sim_serial_number,last_update_date)" +
                        " SELECT " +
                        "message_id,conversation_id,null     ,phone_number_without_formatting_characters,contact_name" +
                        ",text,type,status,service_type,locked,deleted,read,date" +
                        ",sim_serial_number,last_update_date FROM tmp_message;");

                // remove the old table
                db.execSQL("DROP TABLE tmp_message;");

                // sent_mms_info and keyword_filter are created empty, with no old table to copy
                // from.
                db.execSQL("CREATE TABLE 'sent_mms_info' (" +
                        "'sent_mms_info_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: sentMmsInfoId
                        "'message_id' INTEGER NOT NULL ," + // 1: messageId
                        "'sent_mms_id' TEXT NOT NULL ," + // 2: sentMmsId
                        "'delivery_status' TEXT," + // 3: deliveryStatus
                        "'read_status' TEXT," + // 4: readStatus
                        "'last_update_date' INTEGER NOT NULL );"); // 5: lastUpdateDate

                db.execSQL("CREATE TABLE 'keyword_filter' (" +
                        "'keyword_filter_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: keywordFilterId
                        "'keyword' TEXT NOT NULL ," + // 1: keyword
                        "'created_date' INTEGER NOT NULL ," + // 2: createdDate
                        "'modified_date' INTEGER NOT NULL ," + // 3: modifiedDate
                        "'last_update_date' INTEGER NOT NULL );"); // 4: lastUpdateDate
            }
        }
    }
}
