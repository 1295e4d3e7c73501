/*
 * Persists SentMmsInfo entities in the sent_mms_info table through greenDAO's AbstractDao, keyed
 * by a Long autoincrement id. Column order is shared by createTable, the 1-based bind slots in
 * bindValues, the cursor offsets in readEntity and the Properties ordinals, so all four must
 * change together. Unlike the other columns, delivery_status and read_status allow NULL, and both
 * bindValues and readEntity handle null for them. After an insert, updateKeyAfterInsert stores the
 * row id in the entity, where getKey reads it.
 */
package app.contact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class SentMmsInfoDao extends AbstractDao<SentMmsInfo, Long> {

    public static Class propertiesClass = SentMmsInfoProperties.class;
    public static final String TABLENAME = "sent_mms_info";

    public SentMmsInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true; otherwise creating over an
        // existing table fails.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'sent_mms_info' (" +
                "'sent_mms_info_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'message_id' INTEGER NOT NULL ," +
                "'sent_mms_id' TEXT NOT NULL ," +
                "'delivery_status' TEXT," +
                "'read_status' TEXT," +
                "'last_update_date' INTEGER NOT NULL );");
    }

    /**
     * Bind value
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, SentMmsInfo info) {
        // clearBindings resets every slot to NULL, so skipping a bind below stores NULL: a null id
        // lets SQLite assign the next autoincrement value, and a null status leaves its nullable
        // column empty.
        stmt.clearBindings();

        Long id = info.getSentMmsInfoId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // message_id, sent_mms_id and last_update_date are bound unconditionally to match their
        // NOT NULL columns.
        stmt.bindLong(2, info.getMessageId());
        stmt.bindString(3, info.getSentMmsId());
        String deliveryStatus = info.getDeliveryStatus();
        if (deliveryStatus != null) {
            stmt.bindString(4, deliveryStatus);
        }
        String readStatus = info.getReadStatus();
        if (readStatus != null) {
            stmt.bindString(5, readStatus);
        }
        stmt.bindLong(6, info.readLastUpdateDate().getTime());
    }

    @Override
    protected Long updateKeyAfterInsert(SentMmsInfo info, long rowId) {
        // Storing rowId in the entity keeps getKey returning the new key after insert.
        info.setSentMmsInfoId(rowId);
        return rowId;
    }

    /**
     * Create a model
     */
    @Override
    public SentMmsInfo readEntity(Cursor cursor, int offset) {
        // Columns 3 and 4 are checked with isNull so a NULL status reads back as null; the date is
        // rebuilt from epoch milliseconds.
        SentMmsInfo info = new SentMmsInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getLong(offset + 1),
                cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                new Date(cursor.getLong(offset + 5)));
        return info;
    }

    @Override
    public Long getKey(SentMmsInfo entity) {
        if (entity != null) {
            return entity.getSentMmsInfoId();
        } else {
            return null;
        }
    }

    public static class Properties {
        public static final Property id = new Property(0, Long.class, "sentMmsInfoId", true, "sent_mms_info_id");
        public static final Property messageId = new Property(1, long.class, "messageId", false, "message_id");
        public static final Property sentMmsId = new Property(2, String.class, "sentMmsId", false, "sent_mms_id");
        public static final Property deliveryStatus = new Property(3, String.class, "deliveryStatus", false, "delivery_status");
        public static final Property readStatus = new Property(4, String.class, "readStatus", false, "read_status");
        public static final Property lastUpdateDate = new Property(5, Date.class, "lastUpdateDate", false, "last_update_date");
    }

    public static class SentMmsInfoProperties extends Properties {
    }

    @Override
    protected void readEntity(Cursor cursor, SentMmsInfo entity, int offset) {
        // Refreshing an existing entity from a cursor is not supported; any such call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
