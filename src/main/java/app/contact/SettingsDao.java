/*
 * Maps MmsMessage objects to a twelve-column settings table through greenDAO's AbstractDao.
 * createTable defines the columns, bindValues copies getters such as getThemeMode and getFontSize
 * into a statement by position, and readEntity passes the columns in the same order to the
 * twelve-argument MmsMessage constructor. Property indexes, column order, bind positions (index
 * plus one) and cursor offsets must stay aligned. After an insert, updateKeyAfterInsert stores the
 * new row id through setSettingsId.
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
 * DAO for table "SETTINGS".
*/
public class SettingsDao extends AbstractDao<MmsMessage, Long> {

    public static final String TABLENAME = "settings";

    /**
     * Properties of entity MmsMessage .<br/>
     * One property per column.
    */
    public static class Properties {
        /**
         * settings_id is the primary key (the true flag); each index is the zero-based column
         * position that is also used as the cursor offset.
         */
        public final static Property settingsId = new Property(0, Long.class, "settingsId", true, "settings_id");
        public final static Property theme = new Property(1, String.class, "theme", false, "theme");
        public final static Property colorScheme = new Property(2, String.class, "colorScheme", false, "color_scheme");
        /**
         * Declared as float; the REAL column holds it as a double.
         */
        public final static Property fontSize = new Property(3, float.class, "fontSize", false, "font_size");
        public final static Property font = new Property(4, String.class, "font", false, "font");
        public final static Property textColorForLightTheme = new Property(5, Integer.class, "textColorForLightTheme", false, "text_color_for_light_theme");
        public final static Property textColorForDarkTheme = new Property(6, Integer.class, "textColorForDarkTheme", false, "text_color_for_dark_theme");
        public final static Property messageNotificationRingtone = new Property(7, String.class, "messageNotificationRingtone", false, "message_notification_ringtone");
        public final static Property maximumMmsSizeInBytes = new Property(8, int.class, "maximumMmsSizeInBytes", false, "maximum_mms_size_in_bytes");
        /**
         * A Java boolean stored in an INTEGER column as 1 or 0.
         */
        public final static Property sendGroupMessagesAsMultipleSmsMessages = new Property(9, boolean.class, "sendGroupMessagesAsMultipleSmsMessages", false, "send_group_messages_as_multiple_sms_messages");
        public final static Property messageSendingDelayInSeconds = new Property(10, int.class, "messageSendingDelayInSeconds", false, "message_sending_delay_in_seconds");
        public final static Property lastUpdateDate = new Property(11, Date.class, "lastUpdateDate", false, "last_update_date");
    };

    public static class SettingsProperties extends Properties {
    }

    public static Class  entityClass = SettingsProperties.class;

    public SettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Adding IF NOT EXISTS lets the call run against a database that already has the table
        // without raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" + //
                "'settings_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: settingsId
                "'theme' TEXT NOT NULL ," + // 1: theme
                "'color_scheme' TEXT NOT NULL ," + // 2: colorScheme
                "'font_size' REAL NOT NULL ," + // 3: fontSize
                "'font' TEXT," + // 4: font
                "'text_color_for_light_theme' INTEGER," + // 5: textColorForLightTheme
                "'text_color_for_dark_theme' INTEGER," + // 6: textColorForDarkTheme
                "'message_notification_ringtone' TEXT," + // 7: messageNotificationRingtone
                "'maximum_mms_size_in_bytes' INTEGER NOT NULL ," + // 8: maximumMmsSizeInBytes
                "'send_group_messages_as_multiple_sms_messages' INTEGER NOT NULL ," + // 9: sendGroupMessagesAsMultipleSmsMessages
                "'message_sending_delay_in_seconds' INTEGER NOT NULL ," + // 10: messageSendingDelayInSeconds
                "'last_update_date' INTEGER NOT NULL );"); // 11: lastUpdateDate
    }

    /**
     * Binds the entity's values to the statement.
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, MmsMessage settings) {
        // Reused statements keep earlier bindings, so they are cleared first; positions left
        // unbound then go in as NULL, which is how null font, colour and ringtone values are
        // stored.
        stmt.clearBindings();
 
        Long settingsId = settings.getSettingsId();
        if (settingsId != null) {
            stmt.bindLong(1, settingsId);
        }
        // theme and color_scheme are NOT NULL and bindString rejects null, so both getters must
        // return a value before an insert or update.
        stmt.bindString(2, settings.getThemeMode());
        stmt.bindString(3, settings.getColorScheme());
        // The float widens exactly to double, and readEntity's getFloat narrows it back, so a size
        // like 14.5 round-trips unchanged.
        stmt.bindDouble(4, settings.getFontSize());
 
        String font = settings.getFontName();
        if (font != null) {
            stmt.bindString(5, font);
        }
 
        Integer textColorForLightTheme = settings.getLightTextColor();
        if (textColorForLightTheme != null) {
            // The Integer is unboxed and widened to long; a negative value such as -1 stays -1 and
            // getInt reads it back the same.
            stmt.bindLong(6, textColorForLightTheme);
        }
 
        Integer textColorForDarkTheme = settings.getDarkTextColor();
        if (textColorForDarkTheme != null) {
            stmt.bindLong(7, textColorForDarkTheme);
        }
 
        String messageNotificationRingtone = settings.getNotificationRingtone();
        if (messageNotificationRingtone != null) {
            stmt.bindString(8, messageNotificationRingtone);
        }
        stmt.bindLong(9, settings.getMaxMmsSize());
        // true becomes 1 and false 0 at position 10.
        stmt.bindLong(10, settings.isSendGroupMessagesAsMultipleSmsMessages() ? 1L: 0L);
        stmt.bindLong(11, settings.getMessageSendingDelayInSeconds());
        // Stored as epoch milliseconds; a null date from readLastUpdateDate throws
        // NullPointerException.
        stmt.bindLong(12, settings.readLastUpdateDate().getTime());
    }

    /**
     * Reads the key from the cursor.
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first column of this entity's block, at offset plus zero.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Reads an entity from the cursor.
     * @inheritdoc
     */
    @Override
    public MmsMessage readEntity(Cursor cursor, int offset) {
        // Argument order must match the MmsMessage constructor; nullable columns map NULL to null
        // wrappers, while NOT NULL ones are read directly. Column 9 is read with getShort and
        // compared with zero, so any nonzero stored value, not only 1, gives true.
        MmsMessage entity = new MmsMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // settingsId
            cursor.getString(offset + 1), // theme
            cursor.getString(offset + 2), // colorScheme
            cursor.getFloat(offset + 3), // fontSize
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // font
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // textColorForLightTheme
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // textColorForDarkTheme
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // messageNotificationRingtone
            cursor.getInt(offset + 8), // maximumMmsSizeInBytes
            cursor.getShort(offset + 9) != 0, // sendGroupMessagesAsMultipleSmsMessages
            cursor.getInt(offset + 10), // messageSendingDelayInSeconds
            new Date(cursor.getLong(offset + 11)) // lastUpdateDate
        );
        return entity;
    }
    
    /**
     * Sets the key after an insert.
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(MmsMessage entity, long rowId) {
        // settings_id is an INTEGER PRIMARY KEY, an alias of SQLite's rowid, so the row id from
        // the insert is the entity's key.
        entity.setSettingsId(rowId);
        return rowId;
    }
    
    /**
     * Returns the entity's key.
     * @inheritdoc
     */
    @Override
    public Long getKey(MmsMessage entity) {
        if(entity != null) {
            return entity.getSettingsId();
        } else {
            return null;
        }
    }
    

    @Override
    protected void readEntity(Cursor cursor, MmsMessage entity, int offset) {
        // Refreshing an existing MmsMessage in place from a cursor is not supported; such calls
        // end in this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
