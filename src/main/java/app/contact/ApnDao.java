package app.contact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/** 
 * DAO for table "APN".
*/
public class ApnDao extends d.b.a.a_2<Apn, Long> {

    public static final String TABLENAME = "apn";

    /**
     * Properties of entity Apn.<br/>
     * One property per column.
    */
    public static class ApnProperties {
        /**
         * The numbers match the column order in createTable and the offsets read in a(Cursor,
         * int); only apnId carries true.
         */
        public final static d.b.a.g_2 apnId = new d.b.a.g_2(0, Long.class, "apnId", true, "apn_id");
        public final static d.b.a.g_2 name = new d.b.a.g_2(1, String.class, "name", false, "name");
        public final static d.b.a.g_2 mmsc = new d.b.a.g_2(2, String.class, "mmsc", false, "mmsc");
        public final static d.b.a.g_2 mmsProxy = new d.b.a.g_2(3, String.class, "mmsProxy", false, "mms_proxy");
        public final static d.b.a.g_2 mmsPort = new d.b.a.g_2(4, Integer.class, "mmsPort", false, "mms_port");
        public final static d.b.a.g_2 mcc = new d.b.a.g_2(5, Integer.class, "mcc", false, "mcc");
        public final static d.b.a.g_2 mnc = new d.b.a.g_2(6, Integer.class, "mnc", false, "mnc");
        public final static d.b.a.g_2 priority = new d.b.a.g_2(7, int.class, "priority", false, "priority");
        public final static d.b.a.g_2 lastUpdateDate = new d.b.a.g_2(8, Date.class, "lastUpdateDate", false, "last_update_date");
    };

    public static Class  entityClass = ApnProperties.class;
    
    public ApnDao(d.b.a.i.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Without "IF NOT EXISTS ", running this on a database that already has the table throws
        // an SQLException.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the bind indexes (ordinal + 1) and the cursor offsets
        // (offset + ordinal).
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
    protected void a(SQLiteStatement stmt, Apn entity) {
        // Unbound slots are NULL, so clearing keeps values from a previous entity out of the
        // nullable slots skipped below.
        stmt.clearBindings();
 
        Long apnId = entity.getKey();
        // A null key leaves slot 1 NULL, so AUTOINCREMENT assigns one.
        if (apnId != null) {
            stmt.bindLong(1, apnId);
        }
        // name and mmsc are NOT NULL, and bindString throws IllegalArgumentException on null.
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
        // Stored as epoch milliseconds; a null date throws NullPointerException here.
        stmt.bindLong(9, entity.getLastUpdated().getTime());
    }

    /**
     * Reads the key from the cursor.
     * @inheritdoc
     */
    @Override
    public Long b(Cursor cursor, int offset) {
        // getLong returns 0 for NULL, so the isNull check is what yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Reads an entity from the cursor.
     * @inheritdoc
     */
    @Override
    public Apn a(Cursor cursor, int offset) {
        // Each column is read at offset + ordinal; nullable columns go through isNull first
        // because getInt would turn NULL into 0.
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
    protected Long a(Apn entity, long rowId) {
        // For an INTEGER PRIMARY KEY column, the insert's rowId is that column's value.
        entity.setKey(rowId);
        return rowId;
    }
    
    /**
     * Returns the entity's key.
     * @inheritdoc
     */
    @Override
    public Long d(Apn entity) {
        // A null entity yields a null key rather than throwing.
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }
    
}
