/*
 * Maps Message2 objects to the message table. Its fifteen Property entries fix each column's
 * ordinal. createTable, bindValues (bind index = ordinal + 1) and readEntity (cursor offset +
 * ordinal) follow the same order, so a column change must be made in all four places. On insert,
 * bindValues fills the statement and updateKeyAfterInsert writes the new row id into messageId.
 * Reads build a fresh Message2 from consecutive cursor columns.
 */
package app.contact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class MessageDao extends AbstractDao<Message2, Long>{
	public static class Properties {
		/**
		 * messageId is the only primary-key property; conversationId is typed long.class, which
		 * matches the primitive field and the NOT NULL column.
		 */
		public final static Property messageId = new Property(0, Long.class, "messageId", true, "message_id");
		public final static Property conversationId = new Property(1, long.class, "conversationId", false, "conversation_id");
		public final static Property folderId = new Property(2, Long.class, "folderId", false, "folder_id");
		/**
		 * This property name differs from the entity field: bindValues fills this column from
		 * readPhoneNumber, and readEntity passes it back as the phoneNumber constructor argument.
		 */
		public final static Property phoneNumberWithoutFormattingCharacters = new Property(3, String.class, "phoneNumberWithoutFormattingCharacters", false, "phone_number_without_formatting_characters");
		public final static Property contactName = new Property(4, String.class, "contactName", false, "contact_name");
		public final static Property text = new Property(5, String.class, "text", false, "text");
		public final static Property type = new Property(6, String.class, "type", false, "type");
		public final static Property status = new Property(7, String.class, "status", false, "status");
		public final static Property serviceType = new Property(8, String.class, "serviceType", false, "service_type");
		public final static Property locked = new Property(9, boolean.class, "locked", false, "locked");
		public final static Property deleted = new Property(10, boolean.class, "deleted", false, "deleted");
		public final static Property read = new Property(11, boolean.class, "read", false, "read");
		public final static Property date = new Property(12, java.util.Date.class, "date", false, "date");
		public final static Property simSerialNumber = new Property(13, String.class, "simSerialNumber", false, "sim_serial_number");
		public final static Property lastUpdateDate = new Property(14, java.util.Date.class, "lastUpdateDate", false, "last_update_date");
	}

	public static class MessageProperties extends Properties {
	}

	public static Class propertiesClass=MessageProperties.class;
	public static final String TABLENAME = "message";



	public MessageDao(DaoConfig config, DaoSession session) {
		super(config,session);
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// isNull is checked first, so a NULL key comes back as null instead of a number.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}


	/** @inheritdoc */
	@Override
	public Long getKey(Message2 entity) {
		if(entity != null) {
			return entity.readMessageId();
		} else {
			return null;
		}
	}
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Eleven columns are NOT NULL; folder_id, contact_name and sim_serial_number allow NULL,
        // and message_id may be left unbound so AUTOINCREMENT assigns it.
        db.execSQL("CREATE TABLE " + constraint + "'message' ("
                +
                "'message_id' INTEGER PRIMARY KEY AUTOINCREMENT ,"
                +
                "'conversation_id' INTEGER NOT NULL ,"
                +
                "'folder_id' INTEGER,"
                +
                "'phone_number_without_formatting_characters' TEXT NOT NULL ," +
                "'contact_name' TEXT,"
                +
                "'text' TEXT NOT NULL ,"
                +
                "'type' TEXT NOT NULL ," +
                "'status' TEXT NOT NULL ,"
                +
                "'service_type' TEXT NOT NULL ," +
                "'locked' INTEGER NOT NULL ,"
                +
                "'deleted' INTEGER NOT NULL ," +
                "'read' INTEGER NOT NULL ,"
                +
                "'date' INTEGER NOT NULL ,"
                +
                "'sim_serial_number' TEXT," +
                "'last_update_date' INTEGER NOT NULL "+
                ");");
    }

	@Override
	protected void bindValues(SQLiteStatement stmt, Message2 entity) {
		// Clearing first is what leaves slots 1, 3, 5 and 14 NULL when their values are null;
		// otherwise a reused statement would keep the previous message's values there.
		stmt.clearBindings();

		Long messageId = entity.readMessageId();
		if (messageId != null) {
		    stmt.bindLong(1, messageId);
		}
		 
		// conversationId is a primitive, so it is always bound, and an unset one is stored as 0.
		stmt.bindLong(2, entity.getConversationId());
		 
		Long folderId = entity.readFolderId();
		if (folderId != null) {
		    stmt.bindLong(3, folderId);
		}
		// Binds without checks: a null phoneNumber, text, type, status or serviceType makes
		// bindString throw IllegalArgumentException, and a null date or lastUpdateDate throws
		// NullPointerException on getTime.
		stmt.bindString(4, entity.readPhoneNumber());
		 
		String contactName = entity.getContactName();
		if (contactName != null) {
		    stmt.bindString(5, contactName);
		}
		stmt.bindString(6, entity.readText());
		/** Not-null value. */
		stmt.bindString(7, entity.readType() );
		/** Not-null value. */
		stmt.bindString(8, entity.readStatus() );
		/** Not-null value. */
		stmt.bindString(9, entity.readServiceType() );

		// Flags are stored as 1 or 0: a locked, not deleted, unread message puts 1, 0 and 0 into
		// slots 10, 11 and 12.
		stmt.bindLong(10, entity.isLocked() ? 1L : 0L);

		stmt.bindLong(11, entity.isDeleted() ? 1L : 0L);

		stmt.bindLong(12, entity.isRead() ? 1L : 0L);
		/** Not-null value. */
		stmt.bindLong(13, entity.readDate().getTime());
		 
		String simSerialNumber = entity.readSimSerialNumber();
		if (simSerialNumber != null) {
		    stmt.bindString(14, simSerialNumber);
		}
		stmt.bindLong(15, entity.readLastUpdateDate().getTime());
	}
	
	@Override
	public Message2 readEntity(Cursor cursor, int offset) {
		// offset is where message_id sits in the cursor; columns offset through offset+14 are
		// passed by position in Properties order. Booleans come back through getShort != 0 and
		// dates through new Date(millis), and thread and attachments are not touched.
		Message2 entity = new Message2(
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), 
			cursor.getLong(offset + 1), 
			cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), 
			cursor.getString(offset + 3), 
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), 
			cursor.getString(offset + 5), 
			cursor.getString(offset + 6), 
			cursor.getString(offset + 7), 
			cursor.getString(offset + 8), 
			cursor.getShort(offset + 9) != 0, 
			cursor.getShort(offset + 10) != 0, 
			cursor.getShort(offset + 11) != 0, 
			new java.util.Date(cursor.getLong(offset + 12)), 
			cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), 
			new java.util.Date(cursor.getLong(offset + 14))
		);
		return entity;
	}
	@Override
	protected Long updateKeyAfterInsert(Message2 entity, long rowId) {
		// Puts the assigned row id into messageId and returns it as the key; for example, row id
		// 17 makes getId return 17.
		entity.assignMessageId(rowId);
		return rowId;
	}

	@Override
	protected void readEntity(Cursor cursor, Message2 entity, int offset) {
		// Always throws, so an existing Message2 cannot be refilled from a cursor through this
		// DAO.
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
