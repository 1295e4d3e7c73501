/*
 * Caches MmsMessage rows from the store's SettingsDao, filtered by a RawContactRef. getInstance
 * and resetInstance share one static instance, appendCriteria turns the filter into SQL selection
 * text and arguments, and prepare passes each record to AppUtils.trimEmptyStringFields.
 */
package app.cache;

import app.contact.MmsMessage;
import app.contact.SettingsDao;
import app.contact.model.RawContactRef;
import app.util.AppUtils;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

public class SettingsStore extends EntityCache<MmsMessage, RawContactRef, SettingsDao> {
	static SettingsStore instance;

	/**
	 * Builds one shared instance on first call, over the store's settings DAO.
	 */
	public static SettingsStore getInstance() {
		if (instance == null)
			instance = new SettingsStore(store.getSettingsDao());
		return instance;
	}

	/**
	 * Drops the shared instance and builds a new one over store.getSettingsDao() as it is now.
	 */
	public static SettingsStore resetInstance() {
		instance = null;
		return getInstance();
	}

	public SettingsStore(SettingsDao dao) {
		super(dao);
		Pattern.compile("\\d");
	}

	@Override
	void appendCriteria(RawContactRef entry, Collection<String> selection, Collection args, Collection<String> groupBy) {
		// A null settingsId adds no condition, so the filter then adds no restriction; otherwise
		// "column=?" goes into selection and the id into args, at matching positions.
		if (entry.settingsId != null) {
			selection.add(String.format(Locale.ENGLISH, "%s=?",
					SettingsDao.SettingsProperties.settingsId.columnName));
			args.add(entry.settingsId);
		}
	}

	@Override
	public void prepare(MmsMessage rule) {
		AppUtils.trimEmptyStringFields(rule);
	}
}
