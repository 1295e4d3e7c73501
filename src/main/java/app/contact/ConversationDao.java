/*
 * Maps Conversation objects to the eighteen-column conversation table for greenDAO. createTable
 * defines the schema. bindValues writes each stored field at its ordinal plus one, leaving
 * nullable values that are null unbound. readEntity reads a row back from a cursor offset, passing
 * NULL as null. After an insert, updateKeyAfterInsert copies the row id into the entity. Property
 * ordinals, SQL column order, bind positions and cursor offsets must move together whenever a
 * column is added, removed or reordered.
 */
package app.contact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class ConversationDao extends AbstractDao<Conversation, Long> {

    public static final String TABLENAME = "conversation";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for referencing column names.
     */

    public static class Properties {
        /**
         * The true argument marks ordinal 0 as the primary key, which readKey and getKey read.
         */
        public final static Property conversationId = new Property(0, Long.class, "conversationId", true, "conversation_id");
        public final static Property phoneNumber = new Property(1, String.class, "phoneNumber", false, "phone_number");
        public final static Property phoneNumberWithoutFormattingCharacters = new Property(2, String.class, "phoneNumberWithoutFormattingCharacters", false, "phone_number_without_formatting_characters");
        public final static Property contactName = new Property(3, String.class, "contactName", false, "contact_name");
        public final static Property contactPhoto = new Property(4, byte[].class, "contactPhoto", false, "contact_photo");
        public final static Property contactVersion = new Property(5, Integer.class, "contactVersion", false, "contact_version");
        /**
         * Boolean properties are stored in INTEGER columns as 1 or 0.
         */
        public final static Property locked = new Property(6, boolean.class, "locked", false, "locked");
        public final static Property doNotShowNotifications = new Property(7, boolean.class, "doNotShowNotifications", false, "do_not_show_notifications");
        public final static Property color = new Property(8, String.class, "color", false, "color");
        public final static Property orderOfColor = new Property(9, Integer.class, "orderOfColor", false, "order_of_color");
        public final static Property backgroundImageBytes = new Property(10, byte[].class, "backgroundImageBytes", false, "background_image_bytes");
        public final static Property messageNotificationRingtone = new Property(11, String.class, "messageNotificationRingtone", false, "message_notification_ringtone");
        public final static Property priority = new Property(12, Integer.class, "priority", false, "priority");
        public final static Property fontSize = new Property(13, Integer.class, "fontSize", false, "font_size");
        public final static Property font = new Property(14, String.class, "font", false, "font");
        public final static Property textColorForLightTheme = new Property(15, Integer.class, "textColorForLightTheme", false, "text_color_for_light_theme");
        public final static Property textColorForDarkTheme = new Property(16, Integer.class, "textColorForDarkTheme", false, "text_color_for_dark_theme");
        public final static Property lastUpdateDate = new Property(17, Date.class, "lastUpdateDate", false, "last_update_date");
    };

    public static class Properties2 extends Properties {
    }


    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only the key, both phone-number forms, locked, do_not_show_notifications and
        // last_update_date are NOT NULL; every other column accepts NULL. IF NOT EXISTS is added
        // only when ifNotExists is true, and without it an existing table makes execSQL throw.
        db.execSQL("CREATE TABLE " + constraint + "'conversation' (" +
                "'conversation_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: conversationId
                "'phone_number' TEXT NOT NULL ," + // 1: phoneNumber
                "'phone_number_without_formatting_characters' TEXT NOT NULL ," + // 2: phoneNumberWithoutFormattingCharacters
                "'contact_name' TEXT," + // 3: contactName
                "'contact_photo' BLOB," + // 4: contactPhoto
                "'contact_version' INTEGER," + // 5: contactVersion
                "'locked' INTEGER NOT NULL ," + // 6: locked
                "'do_not_show_notifications' INTEGER NOT NULL ," + // 7: doNotShowNotifications
                "'color' TEXT," + // 8: color
                "'order_of_color' INTEGER," + // 9: orderOfColor
                "'background_image_bytes' BLOB," + // 10: backgroundImageBytes
                "'message_notification_ringtone' TEXT," + // 11: messageNotificationRingtone
                "'priority' INTEGER," + // 12: priority
                "'font_size' INTEGER," + // 13: fontSize
                "'font' TEXT," + // 14: font
                "'text_color_for_light_theme' INTEGER," + // 15: textColorForLightTheme
                "'text_color_for_dark_theme' INTEGER," + // 16: textColorForDarkTheme
                "'last_update_date' INTEGER NOT NULL );"); // 17: lastUpdateDate
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Conversation entity)
    {
        // Each nullable field below is bound only when non-null. Clearing first is what makes a
        // skipped position NULL rather than a value left from an earlier entity.
        stmt.clearBindings();
 
        Long conversationId = entity.getConversationId();
        // A null key is left unbound, so SQLite assigns the next AUTOINCREMENT id on insert.
        if (conversationId != null) {
            stmt.bindLong(1, conversationId);
        }
        // Both phone-number strings go into NOT NULL columns, and Android's bindString rejects
        // null, so they must be set.
        stmt.bindString(2, entity.getPhoneNumber());
        stmt.bindString(3, entity.getPhoneNumberWithoutFormattingCharacters());

        // Example: with contactName null, position 4 stays NULL, and readEntity later sees
        // isNull(offset + 3) and passes null.
        String contactName = entity.getContactName();
        if (contactName != null) {
            stmt.bindString(4, contactName);
        }
 
        byte[] contactPhoto = entity.getContactPhoto();
        if (contactPhoto != null) {
            stmt.bindBlob(5, contactPhoto);
        }

        // The Integer is unboxed and widened to long; a contactVersion of 5 is bound as 5L.
        Integer contactVersion = entity.getContactVersion();
        if (contactVersion != null) {
            stmt.bindLong(6, contactVersion);
        }
        // Booleans are written as 1L or 0L at positions 7 and 8, matching ordinals 6 and 7.
        stmt.bindLong(7, entity.isLocked() ? 1L: 0L);
        stmt.bindLong(8, entity.isDoNotShowNotifications() ? 1L: 0L);
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(9, color);
        }

        Integer orderOfColor = entity.getOrderOfColor();
        if (orderOfColor != null) {
            stmt.bindLong(10, orderOfColor);
        }
 
        byte[] backgroundImageBytes = entity.getBackgroundImageBytes();
        if (backgroundImageBytes != null) {
            stmt.bindBlob(11, backgroundImageBytes);
        }
 
        String messageNotificationRingtone = entity.getMessageNotificationRingtone();
        if (messageNotificationRingtone != null) {
            stmt.bindString(12, messageNotificationRingtone);
        }

        // Priority has ordinal 12 and is therefore bound at position 13; the same plus-one rule
        // applies to every field here.
        Integer priority = entity.getPriority();
        if (priority != null) {
            stmt.bindLong(13, priority);
        }

        Integer fontSize = entity.getFontSize();
        if (fontSize != null) {
            stmt.bindLong(14, fontSize);
        }
 
        String font = entity.getFont();
        if (font != null) {
            stmt.bindString(15, font);
        }

        Integer textColorForLightTheme = entity.getTextColorForLightTheme();
        if (textColorForLightTheme != null) {
            stmt.bindLong(16, textColorForLightTheme);
        }

        Integer textColorForDarkTheme = entity.getTextColorForDarkTheme();
        if (textColorForDarkTheme != null) {
            stmt.bindLong(17, textColorForDarkTheme);
        }
        // The last update date is required: it is bound as epoch milliseconds, and a null date
        // throws a NullPointerException.
        stmt.bindLong(18, entity.readLastUpdateDate().getTime());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at the first column of the row's range; NULL maps to null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Reads columns offset plus 0 through offset plus 17 in ordinal order. Nullable columns
        // are checked with isNull before getString, getInt or getBlob, so a NULL comes back as
        // null instead of whatever those getters return for NULL. With offset 0, fontSize is read
        // from column 13.
        Conversation entity = new Conversation(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // conversationId
            cursor.getString(offset + 1), // phoneNumber
            cursor.getString(offset + 2), // phoneNumberWithoutFormattingCharacters
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // contactName
            cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4), // contactPhoto
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // contactVersion
            cursor.getShort(offset + 6) != 0, // locked
            cursor.getShort(offset + 7) != 0, // doNotShowNotifications
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // color
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // orderOfColor
            cursor.isNull(offset + 10) ? null : cursor.getBlob(offset + 10), // backgroundImageBytes
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // messageNotificationRingtone
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // priority
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // fontSize
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // font
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // textColorForLightTheme
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // textColorForDarkTheme
            new Date(cursor.getLong(offset + 17))
        );
        return entity;
    }
     
     /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // For an INTEGER PRIMARY KEY, the SQLite row id equals the key, so it becomes
        // conversationId.
        entity.updateConversationId(rowId);
        return rowId;
    }
        
    @Override
    public Long getKey(Conversation entity) {
        if(entity != null) {
            // A null entity yields a null key.
            return entity.getConversationId();
        } return null;
    }

    @SuppressWarnings("static-access")
    public static Class STATIC_CLASS = Properties2.class;

    @Override
    protected void readEntity(Cursor cursor, Conversation entity, int offset) {
        // Loading a row into an existing instance is not supported and always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO issue update statements for conversations.
        return true;
    }
}
