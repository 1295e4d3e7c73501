/*
 * Maps Folder objects to the folder table through greenDAO's AbstractDao. Each Property ordinal
 * matches the column's position in createTable, its bind index minus one in bindValues, and its
 * cursor offset in readEntity, so the three must change together. Writes fill a statement in
 * bindValues. Reads rebuild a new Folder from consecutive cursor columns. After an insert,
 * updateKeyAfterInsert stores the new row id on the entity.
 */
package app.contact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class FolderDao extends AbstractDao<Folder, Long>{
	public static class Properties {
		/**
		 * folderId is the only property flagged as primary key, which matches the INTEGER PRIMARY
		 * KEY AUTOINCREMENT column folder_id.
		 */
		public final static Property folderId = new Property(0, Long.class, "folderId", true, "folder_id");
		public final static Property parentFolderId = new Property(1, Long.class, "parentFolderId", false, "parent_folder_id");
		public final static Property folderName = new Property(2, String.class, "folderName", false, "folder_name");
		public final static Property createdDate = new Property(3, java.util.Date.class, "createdDate", false, "created_date");
		public final static Property deleted = new Property(4, boolean.class, "deleted", false, "deleted");
		public final static Property color = new Property(5, String.class, "color", false, "color");
		public final static Property orderOfColor = new Property(6, Integer.class, "orderOfColor", false, "order_of_color");
		public final static Property priority = new Property(7, Integer.class, "priority", false, "priority");
		public final static Property lastUpdateDate = new Property(8, java.util.Date.class, "lastUpdateDate", false, "last_update_date");
	}

	public static class FolderProperties extends Properties {
	}

	public static Class propertiesClass=FolderProperties.class;
	public static final String TABLENAME = "folder";



	public FolderDao(DaoConfig config, DaoSession session) {
		super(config,session);
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// isNull is checked first because getLong cannot report a NULL, so a NULL key comes back
		// as null rather than as a number.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}


	/** @inheritdoc */
	@Override
	public Long getKey(Folder entity) {
		if(entity != null) {
			return entity.readFolderId();
		} else {
			return null;
		}
	}
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS 'folder' and
        // does nothing when the table exists; with false, it fails if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'folder' ("
                +
                "'folder_id' INTEGER PRIMARY KEY AUTOINCREMENT ,"
                +
                "'parent_folder_id' INTEGER," +
                "'folder_name' TEXT NOT NULL ,"
                +
                "'created_date' INTEGER NOT NULL ,"
                +
                "'deleted' INTEGER NOT NULL ," +
                "'color' TEXT,"
                +
                "'order_of_color' INTEGER," +
                "'priority' INTEGER,"
                +
                "'last_update_date' INTEGER NOT NULL "+
                ");");
    }

	@Override
	protected void bindValues(SQLiteStatement stmt, Folder entity) {
		// Clearing first leaves each skipped nullable slot as NULL; without it, a reused statement
		// would keep the previous folder's value in that slot.
		stmt.clearBindings();

		// Example: a folder with a null id, parent 7, name Work, created at 1000 ms, not deleted,
		// a null color, orderOfColor 2, a null priority and a last update of 2000 ms binds 1 NULL,
		// 2 7, 3 Work, 4 1000, 5 0, 6 NULL, 7 2, 8 NULL and 9 2000.
		Long folderId = entity.readFolderId();
		if (folderId != null) {
		    stmt.bindLong(1, folderId);
		}
		 
		Long parentFolderId = entity.readParentFolderId();
		if (parentFolderId != null) {
		    stmt.bindLong(2, parentFolderId);
		}
		// Non-null columns are bound without checks: a null folderName makes bindString throw
		// IllegalArgumentException, and a null createdDate or lastUpdateDate throws
		// NullPointerException on getTime.
		stmt.bindString(3, entity.readFolderName());
		/** Not-null value. */
		stmt.bindLong(4, entity.readCreatedDate().getTime()) ;

		// Booleans are stored as 1 or 0, and readEntity turns them back with getShort != 0.
		stmt.bindLong(5, entity.isDeleted() ? 1L : 0L);
		String color = entity.readColor();
		if (color != null) {
		    stmt.bindString(6, color);
		}
		 
		Integer orderOfColor = entity.readOrderOfColor();
		if (orderOfColor != null) {
		    stmt.bindLong(7, orderOfColor);
		}
		 
		Integer priority = entity.readPriority();
		if (priority != null) {
		    stmt.bindLong(8, priority);
		}
		/** Not-null value. */
		stmt.bindLong(9, entity.readLastUpdateDate().getTime());
	}
	
	@Override
	public Folder readEntity(Cursor cursor, int offset) {
		// offset is the index of folder_id in the cursor, so the nine columns are read from offset
		// to offset+8 in Properties order, and the dates are rebuilt from stored milliseconds.
		Folder entity = new Folder(
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), 
			cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), 
			cursor.getString(offset + 2), 
			new java.util.Date(cursor.getLong(offset + 3)), 
			cursor.getShort(offset + 4) != 0, 
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), 
			cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), 
			cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), 
			new java.util.Date(cursor.getLong(offset + 8))
		);
		return entity;
	}
	@Override
	protected Long updateKeyAfterInsert(Folder entity, long rowId) {
		// Writes the row id SQLite assigned into folderId and returns it as the key the base DAO
		// uses for this entity.
		entity.assignFolderId(rowId);
		return rowId;
	}

	@Override
	protected void readEntity(Cursor cursor, Folder entity, int offset) {
		// Always throws, so an existing Folder cannot be refilled from a cursor; loads go through
		// the overload that constructs a new Folder.
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
