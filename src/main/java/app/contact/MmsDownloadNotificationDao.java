/*
 * Persists Conversation2 entities in the mms_download_notification table through greenDAO's
 * AbstractDao, keyed by a Long autoincrement id. The six columns keep one fixed order. That order
 * is shared by createTable, the 1-based bind slots in bindValues, the cursor offsets in readEntity
 * and the ordinals in Properties, so a column added or moved must change all four together. On
 * insert, bindValues fills the statement and updateKeyAfterInsert writes the new row id back into
 * the entity, where getKey reads it for later updates and deletes.
 */
package app.contact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class MmsDownloadNotificationDao extends AbstractDao<Conversation2, Long> {

    public static final String TABLENAME = "mms_download_notification";
    public static Class propertiesClass = MmsDownloadNotificationProperties.class;

    public MmsDownloadNotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of the row; a NULL there gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'mms_download_notification' (" +
                "'mms_download_notification_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'message_id' INTEGER NOT NULL ," +
                "'content_location' TEXT NOT NULL ," +
                "'transaction_id' TEXT NOT NULL ," +
                "'download_status' TEXT NOT NULL ," +
                "'last_update_date' INTEGER NOT NULL );");
    }

    /**
     * Bind value
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Conversation2 entity) {
        // Clearing first resets every slot to NULL, so when the id is null slot 1 stays NULL and
        // SQLite assigns the next autoincrement id instead of reusing an earlier binding.
        stmt.clearBindings();

        Long mmsDownloadNotificationId = entity.readMmsDownloadNotificationId();
        if (mmsDownloadNotificationId != null) {
            stmt.bindLong(1, mmsDownloadNotificationId);
        }
        // Slots 2 to 6 are bound unconditionally, matching their NOT NULL columns; readDate() must
        // not be null or getTime() throws a NullPointerException.
        stmt.bindLong(2, entity.readMessageId());
        stmt.bindString(3, entity.readContentLocation());
        stmt.bindString(4, entity.readTransactionId());
        stmt.bindString(5, entity.readDownloadStatus());
        stmt.bindLong(6, entity.readDate().getTime());
    }

    @Override
    protected Long updateKeyAfterInsert(Conversation2 entity, long rowId) {
        // Storing rowId in the entity is what lets getKey return the new key after insert.
        entity.assignMmsDownloadNotificationId(rowId);
        return rowId;
    }

    /**
     * Create a model
     */
    @Override
    public Conversation2 readEntity(Cursor cursor, int offset) {
        // Only the id is checked for NULL because the other columns are NOT NULL; the date is
        // rebuilt from epoch milliseconds, e.g. a stored 1000 becomes new Date(1000), one second
        // after the epoch.
        Conversation2 entity = new Conversation2(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getLong(offset + 1),
                cursor.getString(offset + 2),
                cursor.getString(offset + 3),
                cursor.getString(offset + 4),
                new Date(cursor.getLong(offset + 5)));
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Conversation2 entity) {
        if (entity != null) {
            return entity.readMmsDownloadNotificationId();
        } else {
            return null;
        }
    }

    public static class Properties {
        /**
         * The first argument is the column ordinal and must equal the cursor offset used in
         * readEntity; only id is flagged as the primary key.
         */
        public static final Property id = new Property(0, Long.class, "mmsDownloadNotificationId", true, "mms_download_notification_id");
        public static final Property messageId = new Property(1, long.class, "messageId", false, "message_id");
        public static final Property contentLocation = new Property(2, String.class, "contentLocation", false, "content_location");
        public static final Property transactionId = new Property(3, String.class, "transactionId", false, "transaction_id");
        public static final Property downloadStatus = new Property(4, String.class, "downloadStatus", false, "download_status");
        public static final Property lastUpdateDate = new Property(5, Date.class, "lastUpdateDate", false, "last_update_date");
    }

    public static class MmsDownloadNotificationProperties extends Properties {
    }

    @Override
    protected void readEntity(Cursor cursor, Conversation2 entity, int offset) {
        // Refreshing an existing entity from a cursor is not supported here; any such call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
