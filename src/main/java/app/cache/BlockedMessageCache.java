/*
 * Looks up and clears stored blocked messages through one lazily created cache over the
 * blocked-message DAO. appendCriteria turns a SyncRecord filter into WHERE fragments, bound
 * arguments and ORDER BY terms for the inherited query code, adding each argument in the same
 * order as its placeholder.
 */
package app.cache;

import app.contact.BlockedMessage;
import app.contact.BlockedMessageDao;
import app.contact.model.SyncRecord;

import java.util.Collection;
import java.util.Locale;

public class BlockedMessageCache extends EntityCache<BlockedMessage, SyncRecord, BlockedMessageDao> {
    private static BlockedMessageCache instance;

    public BlockedMessageCache(BlockedMessageDao dao) {
        super(dao);
    }

    /**
     * Built on the first call from the store's blocked-message DAO, then returned unchanged until
     * reloadInstance clears it.
     */
    public static BlockedMessageCache getInstance() {
        if (instance == null) {
            instance = new BlockedMessageCache(store.getBlockedMessageDao());
        }

        return instance;
    }

    public static BlockedMessageCache reloadInstance() {
        instance = null;
        return getInstance();
    }

    /**
     * Removes every row in one SQL statement instead of going through the DAO.
     */
    public void clearBlockedMessages() {
        store.getDatabase().execSQL("DELETE FROM blocked_message");
    }

    @Override
    void appendCriteria(SyncRecord model, Collection<String> selection, Collection args, Collection<String> order) {
        // since keeps messages dated at or after it, compared as epoch milliseconds.
        if (model.getSince() != null) {
            selection.add(BlockedMessageDao.Properties.Date.columnName + ">=?");
            args.add(model.getSince().getTime());
        }

        // One substring is tested against both the name and the phone number, so it is bound
        // twice; for example "55" binds "%55%" to each placeholder.
        if (model.getQuery() != null) {
            selection.add(String.format(Locale.ENGLISH, "(%s LIKE ? OR %s LIKE ?)", BlockedMessageDao.Properties.Name.columnName, BlockedMessageDao.Properties.PhoneNumber.columnName));
            args.add("%" + model.getQuery() + "%");
            args.add("%" + model.getQuery() + "%");
        }

        // newestFirst orders the newest messages first.
        if (model.isNewestFirst()) {
            order.add(String.format("%s DESC", BlockedMessageDao.Properties.Date.columnName));
        }
    }

    /**
     * Blocked messages need no field changes before they are saved.
     */
    @Override
    public void prepare(BlockedMessage entity) {
    }
}
