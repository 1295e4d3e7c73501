package app.cache;

import app.contact.SentMmsInfo;
import app.contact.SentMmsInfoDao;
import app.contact.model.GroupEntry;
import app.util.AppUtils;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Cache of SentMmsInfo rows looked up by GroupEntry; the query filters come from appendCriteria.
 */
public class NumberRuleDao extends EntityCache<SentMmsInfo, GroupEntry, SentMmsInfoDao> {
	static NumberRuleDao instance;

	/**
	 * Builds one shared instance on first call, over the store's sent MMS info DAO.
	 */
	public static NumberRuleDao getInstance() {
		if (instance == null)
			instance = new NumberRuleDao(store.getSentMmsInfoDao());
		return instance;
	}

	public NumberRuleDao(SentMmsInfoDao dao) {
		super(dao);
		Pattern.compile("\\d");
	}

	@Override
	void appendCriteria(GroupEntry entry, Collection<String> selection, Collection args, Collection<String> groupBy) {
		if (entry.messageId != null) {
			selection.add(String.format(Locale.ENGLISH, "%s=?",
					SentMmsInfoDao.SentMmsInfoProperties.messageId.columnName));
			args.add(entry.messageId);
		}
		if (entry.sentMmsId != null) {
			selection.add(String.format(Locale.ENGLISH, "%s=?",
					SentMmsInfoDao.SentMmsInfoProperties.sentMmsId.columnName));
			args.add(entry.sentMmsId);
		}
	}

	@Override
	public void prepare(SentMmsInfo rule) {
		AppUtils.trimEmptyStringFields(rule);
	}
}
