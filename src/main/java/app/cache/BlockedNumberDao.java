/*
 * Manages blacklist entries through a lazily created cache over the blacklist DAO. Before an entry
 * is stored, prepare trims empty strings, requires a phone number, fills the normalized number and
 * rejects an entry whose normalized number is already stored. saveAll also collapses entries
 * within one batch that share a phone number. saveEntity and updateEntity stamp the creation and
 * modification dates, and appendCriteria turns a ContactInfo filter into SQL fragments, arguments
 * and ordering for the inherited query code.
 */
package app.cache;

import app.contact.BlacklistDao;
import app.contact.BlacklistEntry;
import app.contact.model.ContactInfo;
import app.exception.AppException;
import app.util.AppUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

import th.com.sentsms.messenger.R;

public class BlockedNumberDao extends EntityCache<BlacklistEntry, ContactInfo, BlacklistDao> {
    static BlockedNumberDao instance;

    @Override
    void updateEntity(BlacklistEntry entity) {
        // Every update refreshes the modification time, unlike saveEntity, which keeps dates that
        // are already set.
        entity.modifiedDate = new Date();
        super.updateEntity(entity);
    }

    @Override
    public void saveAll(Collection<BlacklistEntry> entities) {
        // entries with an equal phone number are treated as the same entry

        TreeSet<BlacklistEntry> set = new TreeSet<BlacklistEntry>(new Comparator<BlacklistEntry>() {
            @Override
            public int compare(BlacklistEntry b1, BlacklistEntry b2) {
                if (b1.getPhoneNumber().equals(b2.getPhoneNumber())) {
                    return 0;
                }

                return b1.getPhoneNumber().compareTo(b2.getPhoneNumber());
            }
        });

        set.addAll(entities);
        super.saveAll(set);
    }

    @Override
    void saveEntity(BlacklistEntry entity) {
        // Dates are filled only when missing, so an entry that arrives with its own creation date
        // keeps it.
        if (entity.getCreatedDate() == null)
            entity.createdDate = new Date();
        if (entity.getModifiedDate() == null)
            entity.modifiedDate = new Date();
        super.saveEntity(entity);
    }

    @Override
    public void prepare(BlacklistEntry entity) {
        AppUtils.trimEmptyStringFields(entity);

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber == null)
            throw new AppException(R.string.phone_number_required);

        // contains tests for a literal substring, not a regex, so only numbers holding the two
        // characters ".*" are stored without normalization.
        if (phoneNumber.contains(".*"))
            entity.phoneNumberWithoutFormattingCharacters = entity.getPhoneNumber();
        else
            entity.phoneNumberWithoutFormattingCharacters = AppUtils.normalizePhoneNumber(entity.getPhoneNumber());

        // number is the exact-match filter on the normalized number (see appendCriteria), so
        // this finds entries with the same number.
        ContactInfo example = new ContactInfo();
        example.setNumber(entity.getPhoneNumberWithoutFormattingCharacters());

        // Runs through this class's appendCriteria, which normalizes the number a second time
        // before the exact match.
        Collection<BlacklistEntry> duplicatedEntries = queryEntities(example);
        // Takes the entry being prepared out of the results, as judged by BlacklistEntry.equals,
        // so re-preparing a stored entry does not count it as its own duplicate.
        duplicatedEntries.remove(entity);

        if (!duplicatedEntries.isEmpty())
            throw new AppException(R.string.number_already_exist_in_blacklist);
    }

    @Override
    void appendCriteria(ContactInfo model, Collection<String> selection, Collection args, Collection<String> order) {
        if (model.getNumber() != null) {
            selection.add(String.format("%s=?", BlacklistDao.Properties.PhoneNumberWithoutFormattingCharacters.columnName));
            args.add(AppUtils.normalizePhoneNumber(model.getNumber()));
        }

        // The normalized input is matched against the normalized column and the raw input against
        // the raw column, with two arguments bound in placeholder order.
        if (model.getPartialNumber() != null) {
            selection.add(String.format(Locale.ENGLISH, "(%s LIKE ? OR %s LIKE ?)", BlacklistDao.Properties.PhoneNumberWithoutFormattingCharacters.columnName, BlacklistDao.Properties.PhoneNumber.columnName));
            args.add("%" + AppUtils.normalizePhoneNumber(model.getPartialNumber()) + "%");
            args.add("%" + model.getPartialNumber() + "%");
        }

        // Leaves out any entry whose normalized number contains the normalized excluded number.
        if (model.getExcludedNumber() != null) {
            selection.add(String.format(Locale.ENGLISH, "%s NOT LIKE ?", BlacklistDao.Properties.PhoneNumberWithoutFormattingCharacters.columnName));
            args.add("%" + AppUtils.normalizePhoneNumber(model.getExcludedNumber()) + "%");
        }

        // Three placeholders take three arguments: the raw query for the name, the normalized
        // query for the normalized number and the raw query for the formatted number.
        if (model.getQuery() != null) {
            selection.add(String.format(Locale.ENGLISH, "(%s LIKE ? OR %s LIKE ? OR %s LIKE ?)", BlacklistDao.Properties.Name.columnName, BlacklistDao.Properties.PhoneNumberWithoutFormattingCharacters.columnName, BlacklistDao.Properties.PhoneNumber.columnName));
            args.add("%" + model.getQuery() + "%");
            args.add("%" + AppUtils.normalizePhoneNumber(model.getQuery()) + "%");
            args.add("%" + model.getQuery() + "%");
        }

        if (model.isNewestFirst()) {
            // Entries modified at the same moment are ordered by id, descending.
            order.add(String.format(Locale.ENGLISH, "%s DESC, %s DESC", BlacklistDao.Properties.ModifiedDate.columnName, BlacklistDao.Properties.BlacklistId.columnName));
        }
    }

    /**
     * Built on the first call and reused until reloadInstance clears it.
     */
    public static BlockedNumberDao getInstance() {
        if (instance == null) {
            instance = new BlockedNumberDao(store.getBlacklistDao());
        }

        return instance;
    }

    /**
     * Drops the cached instance, so the next one is built from the current
     * store.getBlacklistDao().
     */
    public static BlockedNumberDao reloadInstance() {
        instance = null;
        return getInstance();
    }

    public BlockedNumberDao(BlacklistDao dao) {
        super(dao);
    }
}
