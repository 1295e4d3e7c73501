/*
 * Maps Apn objects to the apn table through greenDAO's AbstractDao. createTable defines nine
 * columns, bindValues writes an entity's fields into a statement in that column order, and
 * readEntity rebuilds an Apn from a cursor in the same order. Property indexes, column order, bind
 * positions (index plus one) and cursor offsets must all agree, or reads and writes shift to the
 * wrong columns.
 */
package app.contact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "APN".
*/
public class ApnDao extends AbstractDao<Apn, Long> {

    public static final String TABLENAME = "apn";

    /**
     * Properties of entity Apn.<br/>
     * One property per column.
    */
    public static class Properties {
        /**
         * Indexes are zero-based column positions; the true flag marks apn_id as the primary key.
         */
        public final static Property apnId = new Property(0, Long.class, "apnId", true, "apn_id");
        public final static Property name = new Property(1, String.class, "name", false, "name");
        public final static Property mmsc = new Property(2, String.class, "mmsc", false, "mmsc");
        public final static Property mmsProxy = new Property(3, String.class, "mmsProxy", false, "mms_proxy");
        public final static Property mmsPort = new Property(4, Integer.class, "mmsPort", false, "mms_port");
        public final static Property mcc = new Property(5, Integer.class, "mcc", false, "mcc");
        public final static Property mnc = new Property(6, Integer.class, "mnc", false, "mnc");
        public final static Property priority = new Property(7, int.class, "priority", false, "priority");
        public final static Property lastUpdateDate = new Property(8, Date.class, "lastUpdateDate", false, "last_update_date");
    };

    public static class ApnProperties extends Properties {
    }

    public static Class  entityClass = ApnProperties.class;
    
    public ApnDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'apn' (...), so
        // repeated calls don't fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" + //
                "'apn_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: apnId
                "'name' TEXT NOT NULL ," + // 1: name
                "'mmsc' TEXT NOT NULL ," + // 2: mmsc
                "'mms_proxy' TEXT," + // 3: mmsProxy
                "'mms_port' INTEGER," + // 4: mmsPort
                "'mcc' INTEGER," + // 5: mcc
                "'mnc' INTEGER," + // 6: mnc
                "'priority' INTEGER NOT NULL ," + // 7: priority
                "'last_update_date' INTEGER NOT NULL );"); // 8: lastUpdateDate
    }

    /**
     * Binds the entity's values to the statement.
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Apn entity) {
        // The statement is reused across entities, so old bindings are cleared first; any position
        // left unbound afterwards goes in as NULL, which is how null optional fields are stored.
        stmt.clearBindings();
 
        Long apnId = entity.getKey();
        if (apnId != null) {
            stmt.bindLong(1, apnId);
        }
        // name and mmsc are NOT NULL columns, and bindString does not accept null, so both fields
        // must be set before insert or update.
        stmt.bindString(2, entity.getApnName());
        stmt.bindString(3, entity.getMmsc());
 
        String mmsProxy = entity.getMmsProxy();
        if (mmsProxy != null) {
            stmt.bindString(4, mmsProxy);
        }
 
        Integer mmsPort = entity.getMmsPort();
        if (mmsPort != null) {
            stmt.bindLong(5, mmsPort);
        }
 
        Integer mcc = entity.getMcc();
        if (mcc != null) {
            stmt.bindLong(6, mcc);
        }
 
        Integer mnc = entity.getMnc();
        if (mnc != null) {
            stmt.bindLong(7, mnc);
        }
        stmt.bindLong(8, entity.getPriority());
        // Stored as epoch milliseconds; a null last update date throws NullPointerException here.
        stmt.bindLong(9, entity.getLastUpdated().getTime());
    }

    /**
     * Reads the key from the cursor.
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start, so the key is at offset
        // plus zero.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Reads an entity from the cursor.
     * @inheritdoc
     */
    @Override
    public Apn readEntity(Cursor cursor, int offset) {
        // Columns declared NOT NULL are read without an isNull check, while nullable ones map NULL
        // to a null wrapper; for example, with offset 0 and mms_port NULL, mmsPort is null, while
        // priority is always read as a plain int.
        Apn entity = new Apn( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // apnId
            cursor.getString(offset + 1), // name
            cursor.getString(offset + 2), // mmsc
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mmsProxy
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // mmsPort
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // mcc
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // mnc
            cursor.getInt(offset + 7), // priority
            new Date(cursor.getLong(offset + 8)) // lastUpdated
        );
        return entity;
    }
    
    /**
     * Sets the key after an insert.
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(Apn entity, long rowId) {
        // apn_id is an INTEGER PRIMARY KEY, which SQLite makes an alias of the rowid, so the row
        // id from the insert is the entity's key.
        entity.setKey(rowId);
        return rowId;
    }
    
    /**
     * Returns the entity's key.
     * @inheritdoc
     */
    @Override
    public Long getKey(Apn entity) {
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }
    

    @Override
    protected void readEntity(Cursor cursor, Apn entity, int offset) {
        // Refreshing an existing Apn in place from a cursor is not supported; such calls end in
        // this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
