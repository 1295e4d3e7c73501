/*
 * Keeps a cached layer of folder entities over a lower-level folder DAO through EntityCache, with
 * one shared instance created on demand. Folders form a tree through parentFolderId. Trash,
 * restore and hard delete first gather a folder's whole subtree with recursive SQL queries. They
 * then join the ids into one comma-separated list and run raw UPDATE or DELETE statements on both
 * the folder and message tables, after which they clear the store's caches so cached entities are
 * read again. Lookups go through queryEntities, whose MergeRecord criteria appendCriteria turns
 * into SQL expressions, bound values and sort terms.
 */
package app.cache;

import android.database.Cursor;

import app.contact.Folder;
import app.contact.MessageDao;
import app.contact.model.MergeRecord;
import app.exception.AppException;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import th.com.sentsms.messenger.R;

public class FolderDao extends EntityCache<Folder, MergeRecord, app.contact.FolderDao> {

    /**
     * The shared cache instance; recreate sets it to null so the next getInstance builds a fresh
     * one.
     */
    static FolderDao instance;

    public FolderDao(app.contact.FolderDao realDao) {
        super(realDao);
    }

    /**
     * Drops the current instance and returns a new one bound to whatever store.getFolderDao()
     * returns now.
     */
    public static FolderDao recreate() {
        instance = null;
        return getInstance();
    }

    /**
     * Writes only color, orderOfColor and lastUpdateDate for the row matching folder.folderId; no
     * other field of the passed folder reaches the database here.
     */
    public void updateFolder(final Folder folder) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?, %s=?, %s=? WHERE %s=?;",
                        "folder",
                        app.contact.FolderDao.FolderProperties.color.columnName,
                        app.contact.FolderDao.FolderProperties.orderOfColor.columnName,
                        app.contact.FolderDao.FolderProperties.lastUpdateDate.columnName,
                        app.contact.FolderDao.FolderProperties.folderId.columnName
                );
                // The stored lastUpdateDate is the current time in epoch milliseconds, not any
                // value carried by the folder object.
                store.getDatabase().execSQL(sql, new Object[]{folder.color, folder.orderOfColor, System.currentTimeMillis(), folder.folderId});
            }
        });
    }

    @Override
    public void prepare(Folder entity) {
        AppUtils.trimEmptyStringFields(entity);
    }

    /**
     * Built lazily on the first call from store.getFolderDao(); later calls return the same object
     * until recreate runs.
     */
    public static FolderDao getInstance() {
        if (instance == null) {
            instance = new FolderDao(store.getFolderDao());
        }
        return instance;
    }

    /**
     * Only siblings are compared: parentFolderId carries the parent id, and rootOnly limits the search to
     * root folders (parentFolderId IS NULL). folderName carries the name, matched with LIKE, so in
     * SQLite ASCII case differences still count as a match.
     */
    private boolean hasDuplicateName(Folder folder) {
        MergeRecord query = new MergeRecord();
        query.folderName = folder.folderName;
        if (folder.parentFolderId != null) {
            query.parentFolderId = folder.parentFolderId;
        } else {
            query.rootOnly = true;
        }
        // Goes through the shared instance rather than this, and the returned collection is
        // modified on the next line.
        Collection<Folder> folders = FolderDao.getInstance().queryEntities(query);
        // Removing the checked folder keeps it from counting as its own duplicate, so renaming a
        // folder to its current name passes; whether the copy built in rename matches depends on
        // Folder.equals.
        folders.remove(folder);
        return !folders.isEmpty();
    }

    @Override
    void saveEntity(Folder entity) {
        // createdDate is overwritten with the current time on every saveEntity call, whatever
        // value the entity already had.
        entity.createdDate = new Date();
        super.saveEntity(entity);
    }

    @Override
    void appendCriteria(MergeRecord query, Collection<String> expressions, Collection valueList, Collection<String> sort) {
        if (query.folderId != null) {
            expressions.add(String.format(Locale.ENGLISH, "%s=?", app.contact.FolderDao.FolderProperties.folderId.columnName));
            valueList.add(query.folderId);
        }
        // rootOnly and parentFolderId are independent checks, so setting both would ask for a null
        // and a matching parent at once; hasDuplicateName sets only one of them.
        if (query.rootOnly) {
            expressions.add(String.format(Locale.ENGLISH, "%s IS NULL", app.contact.FolderDao.FolderProperties.parentFolderId.columnName));
        }
        if (query.parentFolderId != null) {
            expressions.add(String.format(Locale.ENGLISH, "%s=?", app.contact.FolderDao.FolderProperties.parentFolderId.columnName));
            valueList.add(query.parentFolderId);
        }
        if (query.folderName != null) {
            expressions.add(String.format(Locale.ENGLISH, "%s LIKE ?", app.contact.FolderDao.FolderProperties.folderName.columnName));
            valueList.add(query.folderName);
        }
        if (query.deleted != null) {
            // The deleted flag is written into the SQL as a literal '1' or '0' rather than bound,
            // so nothing is added to valueList for it.
            expressions.add(String.format(Locale.ENGLISH, "%s='%s'", app.contact.FolderDao.FolderProperties.deleted.columnName, query.deleted ? "1" : "0"));
        }
        if (query.orderByName) {
            // Rows with a null name sort after all named rows, and named rows sort by name
            // ignoring case.
            sort.add(String.format(Locale.ENGLISH, "CASE WHEN %s IS NULL THEN 1 ELSE 0 END, %s COLLATE NOCASE ASC", app.contact.FolderDao.FolderProperties.folderName.columnName, app.contact.FolderDao.FolderProperties.folderName.columnName));
        }
    }

    public void restoreFromTrash(final Folder folder) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                Folder parent = null;
                boolean wasParentDeleted = false;
                // Only a folder with a parent needs the check; a root folder keeps
                // wasParentDeleted false and is never detached.
                if (folder.parentFolderId != null) {
                    MergeRecord query = new MergeRecord();
                    query.folderId = folder.parentFolderId;
                    // Takes the first folder returned for the parent id and reads its deleted flag
                    // before anything is changed.
                    parent = (Folder) getInstance().queryEntities(query).iterator().next();
                    wasParentDeleted = parent.deleted;
                }
                // The id list holds all descendants plus the folder itself; for folder 3 with
                // child 7 and grandchild 9 the list text is "7, 9, 3".
                Collection<Long> foldersId = collectChildIds(folder.folderId);
                foldersId.add(folder.folderId);
                StringBuilder builder = new StringBuilder();
                int n = 0;
                for (Long id : foldersId) {
                    if (n > 0) {
                        builder.append(", ");
                    }
                    builder.append(id);
                    ++n;
                }
                // If the parent is still in the trash, only the restored folder's own row gets a
                // null parent, making it a root; its descendants keep their parent ids.
                if (wasParentDeleted) {
                    String orphansSql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=null,%s=%d WHERE %s=%d",
                            "folder",
                            app.contact.FolderDao.FolderProperties.parentFolderId.columnName,
                            app.contact.FolderDao.FolderProperties.lastUpdateDate.columnName,
                            (new Date()).getTime(),
                            app.contact.FolderDao.FolderProperties.folderId.columnName,
                            folder.folderId
                    );
                    store.getDatabase().execSQL(orphansSql);
                }

                // The folder and message tables are both set back to deleted '0' for every folder
                // in the subtree, inside the same transaction.
                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s='0',%s=%d WHERE %s IN(%s)",
                        "folder",
                        app.contact.FolderDao.FolderProperties.deleted.columnName,
                        app.contact.FolderDao.FolderProperties.lastUpdateDate.columnName, (new Date()).getTime(),
                        app.contact.FolderDao.FolderProperties.folderId.columnName,
                        builder.toString()
                );
                store.getDatabase().execSQL(sql);
                String messagesSql = String.format(Locale.ENGLISH, "UPDATE %s SET %s='0',%s=%d WHERE %s IN(%s)",
                        "message",
                        MessageDao.MessageProperties.deleted.columnName,
                        MessageDao.MessageProperties.lastUpdateDate.columnName, (new Date()).getTime(),
                        MessageDao.MessageProperties.folderId.columnName,
                        builder.toString()
                );
                store.getDatabase().execSQL(messagesSql);
                // The writes above are raw SQL that skips the cached entities, so the caches are
                // cleared to avoid stale deleted flags.
                store.clearCaches();
            }
        });
    }

    /**
     * Returns descendant ids only, never parentId itself, in depth-first order; a folder with no
     * children gives an empty list.
     */
    public Collection<Long> collectChildIds(Long parentId) {
        Collection<Long> foldersId = new ArrayList<>();
        collectChildren(parentId, foldersId);
        return foldersId;
    }

    public void moveToTrash(final Folder folder) {
        this.store.runInTx(new Runnable() {
            @Override
            public void run() {
                Collection<Long> foldersId = collectChildIds(folder.folderId);
                foldersId.add(folder.folderId);
                StringBuilder builder = new StringBuilder();
                int n = 0;
                for (Long id : foldersId) {
                    if (n > 0) {
                        builder.append(", ");
                    }
                    builder.append(id);
                    ++n;
                }
                // This applies the same subtree-wide update as restoreFromTrash, but writes '1'
                // instead of '0'.
                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s='1',%s=%d WHERE %s IN(%s)",
                        "folder",
                        app.contact.FolderDao.FolderProperties.deleted.columnName,
                        app.contact.FolderDao.FolderProperties.lastUpdateDate.columnName, (new Date()).getTime(),
                        app.contact.FolderDao.FolderProperties.folderId.columnName,
                        builder.toString()
                );
                store.getDatabase().execSQL(sql);
                // Every message whose folderId is in the subtree is flagged deleted too, so
                // trashing a folder hides its messages.
                String messagesSql = String.format(Locale.ENGLISH, "UPDATE %s SET %s='1',%s=%d WHERE %s IN(%s)",
                        "message",
                        MessageDao.MessageProperties.deleted.columnName,
                        MessageDao.MessageProperties.lastUpdateDate.columnName,
                        System.currentTimeMillis(),
                        MessageDao.MessageProperties.folderId.columnName,
                        builder.toString()
                );
                store.getDatabase().execSQL(messagesSql);
                store.clearCaches();
            }
        });
    }

    @Override
    void deleteEntity(Folder entity) {
        // Hard delete of the whole subtree: messages are removed first, then the folder rows, then
        // the caches are cleared.
        Collection<Long> foldersId = collectChildIds(entity.folderId);
        foldersId.add(entity.folderId);
        StringBuilder builder = new StringBuilder();
        int n = 0;
        for (Long id : foldersId) {
            if (n > 0) {
                builder.append(", ");
            }
            builder.append(id);
            ++n;
        }
        String messagesSql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s IN(%s)",
                "message",
                MessageDao.MessageProperties.folderId.columnName,
                builder.toString()
        );
        store.getDatabase().execSQL(messagesSql);
        String sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s IN(%s)",
                "folder",
                app.contact.FolderDao.FolderProperties.folderId.columnName,
                builder.toString()
        );
        store.getDatabase().execSQL(sql);
        store.clearCaches();
    }

    public void setParent(final Folder folder, Long parentId) {
        // The folder itself and its own subfolders are rejected as parents, so no cycle forms. A
        // null parentId makes the folder a root.
        if (parentId != null && (folder.folderId.equals(parentId) || collectChildIds(folder.folderId).contains(parentId))) {
            // A rejected parent returns without any error or change, so the caller gets no signal
            // that the move was ignored.
            return;
        }
        folder.parentFolderId = parentId;
        // The in-memory parentFolderId is set before the write is handed to updateAsync.
        updateAsync(folder);
    }

    public void rename(final Folder folder, final String name) {
        this.store.runInTx(new Runnable() {
            @Override
            public void run() {
                // A separate Folder carries the id, the current parent and the new name, so the
                // duplicate check looks at the target name among the same siblings.
                Folder updated = new Folder();
                updated.folderId = folder.folderId;
                updated.parentFolderId = folder.parentFolderId;
                updated.folderName = name;
                if (hasDuplicateName(updated))
                    throw new AppException(R.string.another_folder_exist_with_same_name);
                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=?,%s=? WHERE %s=?",
                        "folder",
                        app.contact.FolderDao.FolderProperties.folderName.columnName,
                        app.contact.FolderDao.FolderProperties.lastUpdateDate.columnName,
                        app.contact.FolderDao.FolderProperties.folderId.columnName
                );
                store.getDatabase().execSQL(sql, new Object[]{name, (new Date()).getTime(), folder.folderId});
                store.clearCaches();
            }
        });
    }

    // Recursively adds the ids of all descendant folders of parentId.
    private void collectChildren(Long parentId, Collection<Long> keys) {
        // parentId is formatted into the query with %d rather than bound as a parameter.
        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d",
                app.contact.FolderDao.FolderProperties.folderId.columnName,
                "folder",
                app.contact.FolderDao.FolderProperties.parentFolderId.columnName,
                parentId
        );
        Cursor cursor = store.getDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                Long key = cursor.getLong(cursor.getColumnIndex(app.contact.FolderDao.FolderProperties.folderId.columnName));
                keys.add(key);
                // Recursion depth equals the subtree depth, and each level opens its own cursor,
                // which the finally block closes even if a nested call fails.
                collectChildren(key, keys);
            }
        } finally {
            cursor.close();
        }
    }

    public List<Folder> getAncestors(Long parentId) {
        // A null parentId means the folder is a root, so it has no ancestors and the list is
        // empty.
        if (parentId == null) {
            return new ArrayList<>();
        }
        List<Folder> keys = new ArrayList<>();
        return collectAncestors(parentId, keys);
    }

    // Walks up the parent chain, inserting each folder at the front so the root comes first.
    private List<Folder> collectAncestors(Long parentId, List<Folder> keys) {
        MergeRecord query = new MergeRecord();
        query.folderId = parentId;
        Collection<Folder> folders = queryEntities(query);

        // If an id matches no folder, the result is a new empty list rather than the entries
        // gathered so far.
        if (folders.isEmpty()) {
            return new ArrayList<>();
        }
        Folder folder = folders.iterator().next();
        // The list includes the folder for parentId itself; for a chain 1 → 4 → 8, getAncestors(8)
        // yields [1, 4, 8].
        keys.add(0, folder);
        if (folder.parentFolderId != null) {
            return collectAncestors(folder.parentFolderId, keys);
        } else {
            return keys;
        }
    }
}
