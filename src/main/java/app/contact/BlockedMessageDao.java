/*
 * Maps BlockedMessage objects to the six-column blocked_message table for greenDAO. createTable
 * defines the schema and bindValues writes an entity at positions one to six. readEntity rebuilds
 * a message from a cursor row at an offset, and updateKeyAfterInsert stores the generated row id
 * in the entity. Column order, Properties ordinals, bind positions and cursor offsets have to
 * match.
 */
package app.contact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class BlockedMessageDao extends AbstractDao<BlockedMessage, Long> {

    public static final String TABLENAME = "blocked_message";

    /**
     * Properties of entity BlockedMessage.<br/>
     * Can be used for referencing column names.
     */

    public static class Properties {
        /**
         * The true argument marks ordinal 0 as the primary key that readKey and getKey read.
         */
        public final static Property BlockedMessageId = new Property(0, Long.class, "blockedMessageId", true, "blocked_message_id");
        public final static Property Name = new Property(1, String.class, "name", false, "name");
        public final static Property PhoneNumber = new Property(2, String.class, "phoneNumber", false, "phone_number");
        public final static Property Text = new Property(3, String.class, "text", false, "text");
        public final static Property Date = new Property(4, Date.class, "date", false, "date");
        public final static Property LastUpdateDate = new Property(5, Date.class, "lastUpdateDate", false, "last_update_date");
    }

    ;


    public BlockedMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Besides the key, only name may be NULL; the phone number, text and both dates are NOT
        // NULL. The IF NOT EXISTS clause is added only when ifNotExists is true.
        db.execSQL("CREATE TABLE " + constraint + "'blocked_message' (" +
                "'blocked_message_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: blockedMessageId
                "'name' TEXT," + // 1: name
                "'phone_number' TEXT NOT NULL ," + // 2: phoneNumber
                "'text' TEXT NOT NULL ," + // 3: text
                "'date' INTEGER NOT NULL ," + // 4: date
                "'last_update_date' INTEGER NOT NULL );"); // 5: lastUpdateDate
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BlockedMessage entity) {
        // Clearing first leaves the key and name positions NULL whenever they are skipped below.
        stmt.clearBindings();

        Long blockedMessageId = entity.getBlockedMessageId();
        // A null key stays unbound, so SQLite picks the next AUTOINCREMENT id on insert.
        if (blockedMessageId != null) {
            stmt.bindLong(1, blockedMessageId);
        }

        // The name comes from getName3; getName would return the text instead.
        String name = entity.getName3();
        if (name != null) {
            stmt.bindString(2, name);
        }
        // The phone number and text must be non-null, because Android's bindString rejects null.
        stmt.bindString(3, entity.getPhoneNumber());
        stmt.bindString(4, entity.getText());
        // Both dates are bound as epoch milliseconds, and a null date throws a
        // NullPointerException here.
        stmt.bindLong(5, entity.getDate().getTime());
        stmt.bindLong(6, entity.getLastUpdateDateValue().getTime());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public BlockedMessage readEntity(Cursor cursor, int offset) {
        // Reads the columns at offset plus 0 to 5. With offset 0, text is column 3 and the two
        // dates are columns 4 and 5. A NULL name is passed on as null.
        BlockedMessage entity = new BlockedMessage(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // blockedMessageId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.getString(offset + 2), // phoneNumber
                cursor.getString(offset + 3), // text
                new Date(cursor.getLong(offset + 4)), // date
                new Date(cursor.getLong(offset + 5)) // lastUpdateDate

        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BlockedMessage entity, long rowId) {
        // For an INTEGER PRIMARY KEY, the SQLite row id is the key, so it becomes
        // blockedMessageId.
        entity.updateBlockedMessageId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BlockedMessage entity) {
        if(entity != null) {
            // A null entity returns a null key.
            return entity.getBlockedMessageId();
        } return null;
    }

    @SuppressWarnings("static-access")
    public static Class STATIC_CLASS = Properties.class;

    @Override
    protected void readEntity(Cursor cursor, BlockedMessage entity, int offset) {
        // Reading into an existing instance is not supported and always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true permits update statements for blocked messages.
        return true;
    }
}
