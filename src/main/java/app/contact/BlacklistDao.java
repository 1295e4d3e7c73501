/*
 * Maps BlacklistEntry objects to the blacklist table for greenDAO. createTable defines seven
 * columns, and bindValues writes an entity's fields at positions one to seven. readEntity rebuilds
 * an entry from a cursor row starting at an offset, and updateKeyAfterInsert stores the new row id
 * back into the entity. The Properties ordinals, column order, bind positions and cursor offsets
 * must be kept in step.
 */
package app.contact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class BlacklistDao extends AbstractDao<BlacklistEntry, Long> {

    public static final String TABLENAME = "blacklist";

    /**
     * Properties of entity Blacklist.<br/>
     * Can be used for referencing column names.
     */

    public static class Properties {
        /**
         * The true argument makes ordinal 0 the primary-key column used by readKey and getKey.
         */
        public final static Property BlacklistId = new Property(0, Long.class, "blacklistId", true, "blacklist_id");
        public final static Property Name = new Property(1, String.class, "name", false, "name");
        public final static Property PhoneNumber = new Property(2, String.class, "phoneNumber", false, "phone_number");
        public final static Property PhoneNumberWithoutFormattingCharacters = new Property(3, String.class, "phoneNumberWithoutFormattingCharacters", false, "phone_number_without_formatting_characters");
        public final static Property CreatedDate = new Property(4, Date.class, "createdDate", false, "created_date");
        public final static Property ModifiedDate = new Property(5, Date.class, "modifiedDate", false, "modified_date");
        public final static Property LastUpdateDate = new Property(6, Date.class, "lastUpdateDate", false, "last_update_date");
    }

    ;


    public BlacklistDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Apart from the key, name is the only nullable column; both phone-number forms and all
        // three dates are NOT NULL. IF NOT EXISTS is included only when ifNotExists is true.
        db.execSQL("CREATE TABLE " + constraint + "'blacklist' (" +
                "'blacklist_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: blacklistId
                "'name' TEXT," + // 1: name
                "'phone_number' TEXT NOT NULL ," + // 2: phoneNumber
                "'phone_number_without_formatting_characters' TEXT NOT NULL ," + // 3: phoneNumberWithoutFormattingCharacters
                "'created_date' INTEGER NOT NULL ," + // 4: createdDate
                "'modified_date' INTEGER NOT NULL ," + // 5: modifiedDate
                "'last_update_date' INTEGER NOT NULL );"); // 6: lastUpdateDate
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BlacklistEntry entity) {
        // Clearing first ensures that positions skipped below, the key and the name, end up NULL
        // instead of holding an earlier value.
        stmt.clearBindings();

        Long blacklistId = entity.getBlacklistId();
        // A null key is left unbound, so SQLite assigns the next AUTOINCREMENT id on insert.
        if (blacklistId != null) {
            stmt.bindLong(1, blacklistId);
        }

        String name = entity.readName();
        // A null name stays unbound and is stored as NULL, which the nullable column accepts.
        if (name != null) {
            stmt.bindString(2, name);
        }
        // Both phone-number strings must be non-null, because Android's bindString rejects null.
        stmt.bindString(3, entity.getPhoneNumber());
        stmt.bindString(4, entity.getPhoneNumberWithoutFormattingCharacters());
        // Dates are stored as epoch milliseconds: a Date whose getTime() is 1000 is stored as
        // 1000, and readEntity turns it back into new Date(1000). Any null date throws a
        // NullPointerException here.
        stmt.bindLong(5, entity.getCreatedDate().getTime());
        stmt.bindLong(6, entity.getModifiedDate().getTime());
        stmt.bindLong(7, entity.getLastUpdateDateValue().getTime());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public BlacklistEntry readEntity(Cursor cursor, int offset) {
        // Column positions are relative to offset; with offset 0, name is column 1 and
        // lastUpdateDate is column 6. A NULL name is passed on as null rather than read with
        // getString.
        BlacklistEntry entity = new BlacklistEntry(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // blacklistId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.getString(offset + 2), // phoneNumber
                cursor.getString(offset + 3), // phoneNumberWithoutFormattingCharacters
                new Date(cursor.getLong(offset + 4)), // createdDate
				new Date(cursor.getLong(offset + 5)), // modifiedDate
                new Date(cursor.getLong(offset + 6)) // lastUpdateDate
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BlacklistEntry entity, long rowId) {
        // Copies the SQLite row id, which equals the INTEGER PRIMARY KEY, into blacklistId.
        entity.updateBlacklistId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BlacklistEntry entity) {
        if(entity != null) {
            // A null entity gives a null key.
            return entity.getBlacklistId();
        } return null;
    }

    @SuppressWarnings("static-access")
    public static Class STATIC_CLASS = Properties.class;

    @Override
    protected void readEntity(Cursor cursor, BlacklistEntry entity, int offset) {
        // Refreshing an existing instance from a cursor is not supported and always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run update statements for blacklist entries.
        return true;
    }
}
