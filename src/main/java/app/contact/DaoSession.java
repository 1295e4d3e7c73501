/*
 * Builds one session over a SQLite database that holds a DAO for each of eleven entity classes.
 * The constructor runs in three passes. First it clones each DaoConfig from the shared map and
 * initializes an identity scope of the requested type on the clone. Then it constructs each DAO
 * from its clone and this session. Finally it registers each DAO under its entity class with the
 * base session. Because every DAO works on its own cloned config, clearCaches touches only the
 * identity scopes created for this session.
 */
package app.contact;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
	private final ApnDao notificationDao;
	private final DaoConfig notificationDaoConfig;
	private final AttachmentDao attachmentDao;
	private final DaoConfig attachmentDaoConfig;
	private final BlacklistDao recipientDao;
	private final DaoConfig recipientDaoConfig;
	private final BlockedMessageDao labelDao;
	private final DaoConfig labelDaoConfig;
	private final ConversationDao threadDao;
	private final DaoConfig threadDaoConfig;
	private final FolderDao folderDao;
	private final DaoConfig folderDaoConfig;
	private final MessageDao messageDao;
	private final DaoConfig messageDaoConfig;
	private final MmsDownloadNotificationDao conversationDao;
	private final DaoConfig conversationDaoConfig;
	private final SentMmsInfoDao signatureDao;
	private final DaoConfig signatureDaoConfig;
	private final SettingsDao contactDao;
	private final DaoConfig contactDaoConfig;
	private final KeywordFilterDao keywordFilterDao;
	private final DaoConfig keywordFilterDaoConfig;

	/**
	 * The map must hold a DaoConfig for each of the eleven DAO classes; if one is missing, map.get
	 * returns null and the clone call throws NullPointerException.
	 */
	public DaoSession(SQLiteDatabase database, IdentityScopeType sessionType,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> map) {
		super(database);
		// The identity scope is initialized on this session's clone, not on the config kept in the
		// shared map, so sessions built from the same map each get their own scope.
		contactDaoConfig = map.get(SettingsDao.class).clone();
		contactDaoConfig.initIdentityScope(sessionType);
		folderDaoConfig = map.get(FolderDao.class).clone();
		folderDaoConfig.initIdentityScope(sessionType);
		threadDaoConfig = map.get(ConversationDao.class).clone();
		threadDaoConfig.initIdentityScope(sessionType);
		messageDaoConfig = map.get(MessageDao.class).clone();
		messageDaoConfig.initIdentityScope(sessionType);
		attachmentDaoConfig = map.get(AttachmentDao.class).clone();
		attachmentDaoConfig.initIdentityScope(sessionType);
		conversationDaoConfig = map.get(MmsDownloadNotificationDao.class).clone();
		conversationDaoConfig.initIdentityScope(sessionType);
		signatureDaoConfig = map.get(SentMmsInfoDao.class).clone();
		signatureDaoConfig.initIdentityScope(sessionType);
		notificationDaoConfig = map.get(ApnDao.class).clone();
		notificationDaoConfig.initIdentityScope(sessionType);
		recipientDaoConfig = map.get(BlacklistDao.class).clone();
		recipientDaoConfig.initIdentityScope(sessionType);
		keywordFilterDaoConfig = map.get(KeywordFilterDao.class).clone();
		keywordFilterDaoConfig.initIdentityScope(sessionType);
		labelDaoConfig = map.get(BlockedMessageDao.class).clone();
		labelDaoConfig.initIdentityScope(sessionType);


		// These constructors must run after the configs above are initialized, because each DAO
		// takes its config and this session.
		contactDao = new SettingsDao(contactDaoConfig, this);
		folderDao = new FolderDao(folderDaoConfig, this);
		threadDao = new ConversationDao(threadDaoConfig, this);
		messageDao = new MessageDao(messageDaoConfig, this);
		attachmentDao = new AttachmentDao(attachmentDaoConfig, this);
		conversationDao = new MmsDownloadNotificationDao(conversationDaoConfig, this);
		signatureDao = new SentMmsInfoDao(signatureDaoConfig, this);
		notificationDao = new ApnDao(notificationDaoConfig, this);
		recipientDao = new BlacklistDao(recipientDaoConfig, this);
		keywordFilterDao = new KeywordFilterDao(keywordFilterDaoConfig, this);
		labelDao = new BlockedMessageDao(labelDaoConfig, this);


		// registerDao maps an entity class to its DAO in the base session, so session-level calls
		// with, for example, a Folder instance are routed to folderDao. An entity class not
		// registered here has no DAO in this session.
		registerDao(MmsMessage.class, contactDao);
		registerDao(Folder.class, folderDao);
		registerDao(Conversation.class, threadDao);
		registerDao(Message2.class, messageDao);
		registerDao(Attachment.class, attachmentDao);
		registerDao(Conversation2.class, conversationDao);
		registerDao(SentMmsInfo.class, signatureDao);
		registerDao(Apn.class, notificationDao);
		registerDao(BlacklistEntry.class, recipientDao);
		registerDao(KeywordFilter.class, keywordFilterDao);
		registerDao(BlockedMessage.class, labelDao);

	}
	
	/**
	 * Empties the identity scope of all eleven configs this session owns, so later loads read rows
	 * from the database again instead of returning cached instances. Objects already handed out
	 * keep their current field values.
	 */
	public void clearCaches() {
		contactDaoConfig.getIdentityScope().clear();
		folderDaoConfig.getIdentityScope().clear();
		threadDaoConfig.getIdentityScope().clear();
		messageDaoConfig.getIdentityScope().clear();
		attachmentDaoConfig.getIdentityScope().clear();
		conversationDaoConfig.getIdentityScope().clear();
		signatureDaoConfig.getIdentityScope().clear();
		notificationDaoConfig.getIdentityScope().clear();
		recipientDaoConfig.getIdentityScope().clear();
		keywordFilterDaoConfig.getIdentityScope().clear();
		labelDaoConfig.getIdentityScope().clear();

	}

	/**
	 * The DAO fields are final, so each getter returns the same instance built in the constructor
	 * for the whole life of the session.
	 */
	public ApnDao getApnDao() {
		return notificationDao;
	}

	public AttachmentDao getAttachmentDao() {
		return attachmentDao;
	}

	public BlacklistDao getBlacklistDao() {
		return recipientDao;
	}

	public BlockedMessageDao getBlockedMessageDao() {
		return labelDao;
	}

	public ConversationDao getConversationDao() {
		return threadDao;
	}

	public FolderDao getFolderDao() {
		return folderDao;
	}

	public MessageDao getMessageDao() {
		return messageDao;
	}

	public MmsDownloadNotificationDao getMmsDownloadNotificationDao() {
		return conversationDao;
	}

	public SentMmsInfoDao getSentMmsInfoDao() {
		return signatureDao;
	}

	public SettingsDao getSettingsDao() {
		return contactDao;
	}

}
