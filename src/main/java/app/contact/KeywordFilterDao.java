/*
 * Maps KeywordFilter objects to the keyword_filter table. The five Property ordinals line up with
 * four things: the column order in createTable, the bind indexes in bindValues (ordinal plus one),
 * and the cursor offsets in readEntity. A column change must therefore touch all four. On insert,
 * bindValues fills the statement and updateKeyAfterInsert writes the new row id into
 * keywordFilterId.
 */
package app.contact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class KeywordFilterDao extends AbstractDao<KeywordFilter, Long>{
	public static class Properties {
		/**
		 * keywordFilterId is the only property flagged as primary key.
		 */
		public final static Property keywordFilterId = new Property(0, Long.class, "keywordFilterId", true, "keyword_filter_id");
		public final static Property keyword = new Property(1, String.class, "keyword", false, "keyword");
		public final static Property createdDate = new Property(2, java.util.Date.class, "createdDate", false, "created_date");
		public final static Property modifiedDate = new Property(3, java.util.Date.class, "modifiedDate", false, "modified_date");
		public final static Property lastUpdateDate = new Property(4, java.util.Date.class, "lastUpdateDate", false, "last_update_date");
	}

	public static class KeywordFilterProperties extends Properties {
	}

	public static Class propertiesClass=KeywordFilterProperties.class;
	public static final String TABLENAME = "keyword_filter";



	public KeywordFilterDao(DaoConfig config, DaoSession session) {
		super(config,session);
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}


	/** @inheritdoc */
	@Override
	public Long getKey(KeywordFilter entity) {
		if(entity != null) {
			return entity.readKeywordFilterId();
		} else {
			return null;
		}
	}
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is false, the empty string yields a plain CREATE TABLE, which fails if
        // the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'keyword_filter' ("
                +
                "'keyword_filter_id' INTEGER PRIMARY KEY AUTOINCREMENT ,"
                +
                "'keyword' TEXT NOT NULL ,"
                +
                "'created_date' INTEGER NOT NULL ,"
                +
                "'modified_date' INTEGER NOT NULL ,"
                +
                "'last_update_date' INTEGER NOT NULL "+
                ");");
    }

	@Override
	protected void bindValues(SQLiteStatement stmt, KeywordFilter entity) {
		// Only the key is optional: when keywordFilterId is null, slot 1 stays NULL after this
		// clear and AUTOINCREMENT assigns the id.
		stmt.clearBindings();

		Long keywordFilterId = entity.readKeywordFilterId();
		if (keywordFilterId != null) {
		    stmt.bindLong(1, keywordFilterId);
		}
		 
		// The other four columns are NOT NULL and bound without checks. A null keyword makes
		// bindString throw IllegalArgumentException, and any null date throws NullPointerException
		// on getTime. Dates are stored as the milliseconds from getTime, so a Date of 5000 ms
		// binds 5000.
		stmt.bindString(2, entity.readKeyword());
		/** Not-null value. */
		stmt.bindLong(3, entity.getCreatedDate().getTime()) ;
		/** Not-null value. */
		stmt.bindLong(4, entity.readModifiedDate().getTime());
		/** Not-null value. */
		stmt.bindLong(5, entity.readLastUpdateDate().getTime());
	}
	
	@Override
	public KeywordFilter readEntity(Cursor cursor, int offset) {
		// Only the key column is null-checked; the table declares the other four NOT NULL.
		KeywordFilter entity = new KeywordFilter(
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), 
			cursor.getString(offset + 1), 
			new java.util.Date(cursor.getLong(offset + 2)), 
			new java.util.Date(cursor.getLong(offset + 3)), 
			new java.util.Date(cursor.getLong(offset + 4))
		);
		return entity;
	}
	@Override
	protected Long updateKeyAfterInsert(KeywordFilter entity, long rowId) {
		// Stores the assigned row id, for example 42, in the entity and returns it as the key.
		entity.assignKeywordFilterId(rowId);
		return rowId;
	}

	@Override
	protected void readEntity(Cursor cursor, KeywordFilter entity, int offset) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
