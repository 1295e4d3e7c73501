/*
 * Maps Attachment objects to the attachment table for greenDAO. createTable builds the schema, and
 * bindValues writes an entity's seven fields into an insert or update statement. readEntity
 * rebuilds an entity from a cursor row starting at a column offset, and updateKeyAfterInsert
 * copies the SQLite row id back into the entity. Property ordinals, SQL column order, cursor
 * offsets and bind positions must stay aligned; each bind position is the ordinal plus one.
 */
package app.contact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class AttachmentDao extends AbstractDao<Attachment, Long> {

    public static final String TABLENAME = "attachment";

    /**
     * Properties of entity Attachment.<br/>
     * Can be used for referencing column names.
     */

    public static class Properties {
        /**
         * The true argument marks ordinal 0 as the primary-key column, which readKey and getKey
         * read.
         */
        public final static Property attachmentId = new Property(0, Long.class, "attachmentId", true, "attachment_id");
        public final static Property messageId = new Property(1, long.class, "messageId", false, "message_id");
        public final static Property fileBytes = new Property(2, byte[].class, "fileBytes", false, "file_bytes");
        public final static Property fileName = new Property(3, String.class, "fileName", false, "file_name");
        public final static Property locked = new Property(4, boolean.class, "locked", false, "locked");
        public final static Property orderOfAttachment = new Property(5, int.class, "orderOfAttachment", false, "order_of_attachment");
        public final static Property lastUpdateDate = new Property(6, Date.class, "lastUpdateDate", false, "last_update_date");
    }

    ;

    public static class Properties2 extends Properties {
    }


    public AttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With true, the statement becomes CREATE TABLE IF NOT EXISTS, so a table that already
        // exists is left alone. With false, an existing table makes execSQL throw.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'attachment' (" +
                "'attachment_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: attachmentId
                "'message_id' INTEGER NOT NULL ," + // 1: messageId
                "'file_bytes' BLOB NOT NULL ," + // 2: fileBytes
                "'file_name' TEXT NOT NULL ," + // 3: fileName
                "'locked' INTEGER NOT NULL ," + // 4: locked
                "'order_of_attachment' INTEGER NOT NULL ," + // 5: orderOfAttachment
                "'last_update_date' INTEGER NOT NULL );"); // 6: lastUpdateDate
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Attachment entity) {
        // Clears every position first, so any position left unbound below is NULL rather than a
        // value from the statement's previous use.
        stmt.clearBindings();

        Long attachmentId = entity.getAttachmentId();
        // A null key stays unbound, so the column is NULL on insert and SQLite assigns the next
        // AUTOINCREMENT id.
        if (attachmentId != null) {
            stmt.bindLong(1, attachmentId);
        }
        stmt.bindLong(2, entity.getMessageId());
        // Android's bindBlob and bindString reject null, so the bytes and the file name must both
        // be set.
        stmt.bindBlob(3, entity.getFileBytes());
        stmt.bindString(4, entity.getFileName());
        stmt.bindLong(5, entity.isLocked() ? 1L : 0L);
        stmt.bindLong(6, entity.getOrderOfAttachment());
        // Fills last_update_date from getCreatedDate, which returns the lastUpdateDate field,
        // stored as epoch milliseconds. A null date throws here.
        stmt.bindLong(7, entity.getCreatedDate().getTime());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Attachment readEntity(Cursor cursor, int offset) {
        // Reads the columns relative to offset. With offset 0, the key is column 0 and the date is
        // column 6; with offset 7, they are columns 7 and 13. locked is stored as 1 or 0, and any
        // nonzero value reads back as true.
        Attachment entity = new Attachment(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // attachmentId
                cursor.getLong(offset + 1), // messageId
                cursor.getBlob(offset + 2), // fileBytes
                cursor.getString(offset + 3), // fileName
                cursor.getShort(offset + 4) != 0, // locked
                cursor.getInt(offset + 5), // orderOfAttachment
                new Date(cursor.getLong(offset + 6))
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Attachment entity, long rowId) {
        // For an INTEGER PRIMARY KEY column, the SQLite row id is the key itself, so it becomes
        // attachmentId.
        entity.updateAttachmentId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Attachment entity) {
        if(entity != null) {
            // A null entity yields a null key instead of throwing.
            return entity.getAttachmentId();
        } return null;
    }

    @SuppressWarnings("static-access")
    public static Class STATIC_CLASS = Properties2.class;

    @Override
    protected void readEntity(Cursor cursor, Attachment entity, int offset) {
        // Loading a row into an existing instance is not supported; any caller that reaches this
        // overload gets an exception.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run update statements for this entity type.
        return true;
    }
}
