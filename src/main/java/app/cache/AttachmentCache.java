/*
 * Loads attachments with a hand-built SQL SELECT, so the blob column can be left out of the row
 * query and read afterwards, one attachment at a time, through readData. queryEntities picks the
 * columns (all of them by default, found once by reflection), adds the messageId filters from
 * appendCriteria, and maps each cursor row onto a new Attachment. Only then does it fetch file
 * bytes. readData chooses how to read from the blob's length and the mutable chunkSize inherited
 * from EntityCache. A failed chunked read shrinks chunkSize and starts over.
 */
package app.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.contact.Attachment;
import app.contact.AttachmentDao;
import de.greenrobot.dao.Property;
import app.contact.model.ContactFilter;
import app.settings.AppState;
import app.util.AppUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class AttachmentCache extends EntityCache<Attachment, ContactFilter, AttachmentDao> {

    static AttachmentCache instance;
    /**
     * Filled once, on first use, with the d value of every public static field of
     * AttachmentDao.Properties2 whose value is a Property.
     */
    static Collection<String> columnNames;

    public AttachmentCache(AttachmentDao attachmentDao) {
        super(attachmentDao);

        Pattern.compile("\\d");
    }

    public static AttachmentCache getInstance() {
        if (instance == null) {
            instance = new AttachmentCache(store.getAttachmentDao());
        }

        return instance;
    }

    /**
     * Rebuilds the instance from the current store. columnNames is static and is not cleared, so
     * it survives a reset.
     */
    public static AttachmentCache reset() {
        instance = null;

        return getInstance();
    }

    @Override
    public Collection<Attachment> queryEntities(ContactFilter modelQuery) {
        // modelQuery must not be null here, unlike in the base class. names holds the
        // columns to select. When it is null, every column is used and the list is stored back on
        // the caller's query.
        if (modelQuery.names == null) {
            // Built once, then shared by every query that leaves names null.
            if (columnNames == null) {
                try {
                    Collection<String> names = new ArrayList<String>();

                    // getFields returns the public fields of AttachmentDao.Properties, and
                    // field.get(null) reads each one as a static field. Only values that are
                    // Property objects contribute their column names.
                    Field[] fields = AttachmentDao.Properties.class.getFields();

                    for (Field field : fields) {
                        Object value = field.get(null);
                        if (value instanceof Property) {
                            Property property = (Property) value;
                            names.add(property.columnName);
                        }
                    }
                    // Assigned only after the loop finishes, so a reflection failure leaves
                    // columnNames null and the next call tries again. The failure itself surfaces
                    // as a RuntimeException.
                    columnNames = names;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // The shared static collection itself is stored on the caller's query, not a copy.
            modelQuery.names = columnNames;
        }

        StringBuilder builder = new StringBuilder("SELECT ");

        int j = 0;
        // Records whether the caller asked for fileBytes. The row query never selects that column,
        // so this flag alone decides whether readData runs later.
        boolean fileBytesIncluded = false;

        // The blob column is skipped here and loaded separately afterwards
        for (String property : modelQuery.names) {
            if (property.equals(AttachmentDao.Properties2.fileBytes.columnName)) {
                fileBytesIncluded = true;

                continue;
            }

            // A comma goes before every selected column but the first, so a skipped blob column
            // leaves none dangling.
            if (j > 0) {
                builder.append(",");
            }

            // Each column is followed by a space, so names [a, b] give the text "SELECT a ,b FROM
            // attachment".
            builder.append(property);
            builder.append(" ");

            j++;
        }

        builder.append("FROM ");
        builder.append("attachment");

        ArrayList<String> predicates = new ArrayList<String>();
        Collection<Object> parameters = new ArrayList<Object>();
        ArrayList<String> sortOrders = new ArrayList<String>();

        appendCriteria(modelQuery, predicates, parameters, sortOrders);

        // Separates the table name from the WHERE clause, which appendClauses writes without a
        // leading space.
        builder.append(" ");

        appendFilters(builder, predicates, sortOrders);

        SQLiteDatabase db = store.getDatabase();

        Collection<String> values = new ArrayList<String>();

        // rawQuery takes string arguments, so each parameter is converted with toString. Null
        // entries are kept as null rather than turned into text.
        for (Object o : parameters) {
            if (o == null) {
                values.add(null);
            } else {
                values.add(o.toString());
            }
        }

        Cursor cursor = db.rawQuery(builder.toString(), values.toArray(new String[values.size()]));
        Collection<Attachment> entities = new ArrayList<Attachment>();

        while (cursor.moveToNext()) {
            Attachment attachment = new Attachment();

            // Each field is filled only when its column was selected. getColumnIndex returns -1
            // for an absent column, which leaves the Attachment field at its default.
            int i = cursor.getColumnIndex(AttachmentDao.Properties2.attachmentId.columnName);

            if (i != -1) {
                attachment.attachmentId = cursor.getLong(i);
            }

            i = cursor.getColumnIndex(AttachmentDao.Properties2.messageId.columnName);

            if (i != -1) {
                attachment.messageId = cursor.getLong(i);
            }

            i = cursor.getColumnIndex(AttachmentDao.Properties2.fileName.columnName);

            if (i != -1) {
                attachment.fileName = cursor.getString(i);
            }

            i = cursor.getColumnIndex(AttachmentDao.Properties2.locked.columnName);

            if (i != -1) {
                // Only the integer 1 counts as locked; 0 or any other value reads as false.
                attachment.locked = cursor.getInt(i) == 1;
            }

            i = cursor.getColumnIndex(AttachmentDao.Properties2.orderOfAttachment.columnName);

            if (i != -1) {
                attachment.orderOfAttachment = cursor.getInt(i);
            }

            i = cursor.getColumnIndex(AttachmentDao.Properties2.lastUpdateDate.columnName);

            if (i != -1) {
                // The column holds epoch milliseconds, which are turned back into a Date.
                attachment.lastUpdateDate = new Date(cursor.getLong(i));
            }

            entities.add(attachment);
        }

        cursor.close();

        // Blobs are read after the row cursor is closed, with at least one extra query per
        // attachment, keyed by the attachmentId read above.
        if (fileBytesIncluded) {
            for (Attachment attachment : entities) {
                attachment.fileBytes = readData(attachment.attachmentId);
            }
        }

        return entities;
    }

    @Override
    public void prepare(Attachment attachment) {
        AppUtils.trimEmptyStringFields(attachment);
    }

    /**
     * Returns the stored bytes of one attachment. It first asks SQLite for length(fileBytes) and
     * compares it with chunkSize * 1024. With the default chunkSize of 900, blobs under 921,600
     * bytes come from one plain SELECT, while a 1,000,000-byte blob is opened directly through
     * sqlite4java. chunkSize belongs to the instance, so a smaller value left by an earlier failed
     * read also lowers this limit for later calls.
     */
    public byte[] readData(Long attachmentId) {
        String sql = String.format(Locale.ENGLISH, "SELECT length(%s) FROM %s WHERE %s=%d", AttachmentDao.Properties2.fileBytes.columnName, "attachment", AttachmentDao.Properties2.attachmentId.columnName, attachmentId);
        SQLiteDatabase db = store.getDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        int numberOfBytes;

        cursor.moveToNext();

        numberOfBytes = cursor.getInt(0);

        cursor.close();

        if (numberOfBytes < (chunkSize * 1024)) {
            int kilobytes = numberOfBytes / 1024;

            if (kilobytes < chunkSize) {
                sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d", AttachmentDao.Properties2.fileBytes.columnName, "attachment", AttachmentDao.Properties2.attachmentId.columnName, attachmentId);
                cursor = store.getDatabase().rawQuery(sql, null);

                int fileBytesPropertyIndex = cursor.getColumnIndex(AttachmentDao.Properties2.fileBytes.columnName);

                try {
                    byte[] fileBytes = null;

                    // If several rows match, the last blob wins; no matching row leaves null.
                    while (cursor.moveToNext()) {
                        fileBytes = cursor.getBlob(fileBytesPropertyIndex);
                    }

                    return fileBytes;
                } finally {
                    cursor.close();
                }
            } else {
                byte[] fileBytes = new byte[numberOfBytes];
                int currentOffset = 0;

                while (currentOffset < numberOfBytes) {
                    int newOffset;

                    // Each step covers chunkSize * 900 bytes (810,000 at the default), and the
                    // last step is capped at the blob's length.
                    if (currentOffset + (chunkSize * 900) > numberOfBytes) {
                        newOffset = numberOfBytes;
                    } else {
                        newOffset = currentOffset + (chunkSize * 900);
                    }

                    // SQLite substr counts positions from 1, hence currentOffset + 1.
                    sql = String.format(Locale.ENGLISH, "SELECT substr(%s,%d,%d) FROM %s WHERE %s=%d", AttachmentDao.Properties2.fileBytes.columnName, currentOffset + 1, newOffset, "attachment", AttachmentDao.Properties2.attachmentId.columnName, attachmentId);
                    cursor = store.getDatabase().rawQuery(sql, null);

                    try {
                        cursor.moveToNext();

                        byte[] bytes = cursor.getBlob(0);

                        for (int j = 0; j < bytes.length; j++) {
                            // currentOffset advances by the bytes actually returned, and that is
                            // what ends the outer loop.
                            fileBytes[currentOffset++] = bytes[j];
                        }
                    } catch (IllegalStateException e) {
                        if (chunkSize > 90) {
                            chunkSize = chunkSize - 90;

                            return readData(attachmentId);
                        } else {
                            throw e;
                        }
                    } finally {
                        cursor.close();
                    }
                }

                return fileBytes;
            }
        } else {
            // Large blobs are read directly from the database file through sqlite4java
            com.almworks.sqlite4java.SQLiteBlob statement = null;
            com.almworks.sqlite4java.SQLiteConnection connectionPool = null;
            byte[] buffer = null;

            try {
                // This is the same file name DatabaseHelper opens, so the blob is read from the
                // same database through a second, separate connection.
                File databaseFile = AppState.getAppContext().getDatabasePath("messenger.sqlite");

                connectionPool = new com.almworks.sqlite4java.SQLiteConnection(databaseFile);

                connectionPool.open();

                // Opens the blob read-only (last argument false) in the row whose rowid equals
                // attachmentId.
                statement = connectionPool.blob("attachment", AttachmentDao.Properties2.fileBytes.columnName, attachmentId, false);
                buffer = new byte[statement.getSize()];

                // The whole blob is read in one call, into a buffer sized from the blob itself.
                statement.read(0, buffer, 0, statement.getSize());
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // The blob handle and the connection are disposed whether or not the read
                // succeeded. A failure is rethrown as a RuntimeException, so this path never
                // returns null.
                if (statement != null) {
                    statement.dispose();
                }

                if (connectionPool != null) {
                    connectionPool.dispose();
                }
            }

            return buffer;
        }
    }

    /**
     * messageId filters on the messageId column. The messageIds values are written straight into
     * the SQL rather than bound, so parameters stays empty. For example, [3,7] gives "<messageId
     * column> IN (3,7)". When both are set, the two predicates are joined with AND. An empty list
     * adds nothing.
     */
    @Override
    void appendCriteria(ContactFilter modelQuery, Collection<String> predicates, Collection parameters, Collection<String> sortOrders) {
        if (modelQuery.messageId != null) {
            predicates.add(String.format(Locale.ENGLISH, "%s=%d", AttachmentDao.Properties2.messageId.columnName, modelQuery.messageId));
        }

        if (modelQuery.messageIds != null && !modelQuery.messageIds.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            int index = 0;

            for (Long id : modelQuery.messageIds) {
                if (index > 0) {
                    builder.append(",");
                }

                builder.append(id);

                index++;
            }

            predicates.add(String.format(Locale.ENGLISH, "%s IN (%s)", AttachmentDao.Properties2.messageId.columnName, builder.toString()));
        }
    }
}
