/*
 * Sets up greenDAO for the app's database. The constructor registers eleven DAO classes under
 * schema version 11, and createAllTables runs each DAO's createTable in the same order. The
 * newSession methods open DaoSessions that share the inherited db and daoConfigMap.
 */
package app.contact;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the greenDAO base class as the schema version of this database.
     */
    public static final int SCHEMA_VERSION = 11;

    /**
     * The same ifNotExists flag reaches every createTable, so with true the call skips tables that
     * already exist.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        SettingsDao.createTable(db, ifNotExists);
        FolderDao.createTable(db, ifNotExists);
        ConversationDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        AttachmentDao.createTable(db, ifNotExists);
        MmsDownloadNotificationDao.createTable(db, ifNotExists);
        SentMmsInfoDao.createTable(db, ifNotExists);
        ApnDao.createTable(db, ifNotExists);
        BlacklistDao.createTable(db, ifNotExists);
        KeywordFilterDao.createTable(db, ifNotExists);
        BlockedMessageDao.createTable(db, ifNotExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Each registerDaoClass call adds a DaoConfig for that DAO to daoConfigMap, which
        // newSession then hands to DaoSession.
        super(db, SCHEMA_VERSION);
        registerDaoClass(SettingsDao.class);
        registerDaoClass(FolderDao.class);
        registerDaoClass(ConversationDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(AttachmentDao.class);
        registerDaoClass(MmsDownloadNotificationDao.class);
        registerDaoClass(SentMmsInfoDao.class);
        registerDaoClass(ApnDao.class);
        registerDaoClass(BlacklistDao.class);
        registerDaoClass(KeywordFilterDao.class);
        registerDaoClass(BlockedMessageDao.class);
    }

    public DaoSession newSession() {
        // Uses the Session identity scope, so within one session, loading the same key returns the
        // same cached entity instance.
        return newSession(IdentityScopeType.Session);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
