package app.cache;

import app.contact.Conversation2;
import app.contact.MmsDownloadNotificationDao;
import app.contact.model.AccountEntry;
import app.util.AppUtils;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Cache over the mms_download_notification table; rows are selected by the messageId they belong
 * to.
 */
public class DownloadNotificationDao extends EntityCache<Conversation2, AccountEntry, MmsDownloadNotificationDao> {

    //SINGLETON
    static DownloadNotificationDao instance;

    //CONTRUCTOR
    public DownloadNotificationDao(MmsDownloadNotificationDao dao) {
        super(dao);
        // The compiled pattern is not kept
        Pattern.compile("\\d");
    }

    //SINGLETON
    public static DownloadNotificationDao getInstance() {
        // Created on first use from the store's download notification DAO; reused until
        // resetInstance clears it.
        if(instance == null) {
            instance = new DownloadNotificationDao(EntityCache.store.getMmsDownloadNotificationDao());
        }
        return instance;
    }

    //SINGLETON
    public static DownloadNotificationDao resetInstance() {
        //Reset our instance
        instance = null;

        return getInstance();
    }

    /**
     * Runs before every save or update: only calls AppUtils.trimEmptyStringFields on the entity.
     */
    @Override
    public void prepare(Conversation2 entity) {
        AppUtils.trimEmptyStringFields(entity);
    }

    @Override
    void appendCriteria(AccountEntry filter, Collection<String> where, Collection args, Collection<String> orderBy) {
        // messageId, contentLocation and downloadStatus match their columns, and the last two
        // are the only ones bound, in that order.
        Long value = filter.messageId;
        if(value != null) {
            where.add(String.format(Locale.ENGLISH, "%s=%d",
                    MmsDownloadNotificationDao.MmsDownloadNotificationProperties.messageId.columnName,
                    value
            ));
        }

        if(filter.contentLocation != null) {
            where.add(String.format(Locale.ENGLISH, "%s=?",
                    MmsDownloadNotificationDao.MmsDownloadNotificationProperties.contentLocation.columnName
            ));
            args.add(filter.contentLocation);
        }

        if(filter.downloadStatus != null) {
            where.add(String.format(Locale.ENGLISH, "%s=?",
                    MmsDownloadNotificationDao.MmsDownloadNotificationProperties.downloadStatus.columnName
            ));
            args.add(filter.downloadStatus);
        }

        // newestFirst sorts the most recently updated rows first.
        if(filter.newestFirst) {
            orderBy.add(String.format(Locale.ENGLISH, "%s DESC",
                    MmsDownloadNotificationDao.MmsDownloadNotificationProperties.lastUpdateDate.columnName
            ));
        }
    }

    public void updateDownloadStatus(final Conversation2 notification) {
        store.runInTx(new Runnable() {
            @Override
            public void run() {
                String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=? WHERE %s=?;",
                        "mms_download_notification",
                        MmsDownloadNotificationDao.MmsDownloadNotificationProperties.downloadStatus.columnName,
                        MmsDownloadNotificationDao.MmsDownloadNotificationProperties.messageId.columnName
                );

                // Bind order matters: downloadStatus is written, and messageId
                // selects the row by messageId.
                store.getDatabase().execSQL(sql, new Object[]{notification.downloadStatus, notification.messageId});
            }
        });
    }
}
