/*
 * Lists the folders and messages under a contact's parent folder, and purges rows flagged as
 * deleted. queryMessages takes folders from FolderDao and messages from MessageDao2 for that
 * folder, drops nested folders and messages filed in any returned folder, and returns the folders
 * followed by the messages. deleteMarkedMessages works inside one DaoSession transaction: it
 * collects flagged message ids, removes the MMS download notifications and attachments tied to
 * them, then the messages, then the flagged folders. When EntityCache.shouldNotify() is true, each
 * row's id is read and sent to PlaceholderDao.saveAsync as a ConversationKey with its view type
 * before that row is deleted.
 */
package app.cache;

import android.database.Cursor;

import app.contact.AbstractRecord;
import app.contact.AttachmentDao;
import app.contact.ConversationDao;
import app.contact.ConversationKey;
import app.contact.DaoSession;
import app.contact.Folder;
import app.contact.Message2;
import app.contact.MessageDao;
import app.contact.MmsDownloadNotificationDao;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.contact.model.DataRowRef;
import app.contact.model.MergeRecord;
import app.model.ListItemType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class MessageStore {
	DaoSession database;
	static MessageStore instance;

	/**
	 * Lazily builds one shared instance; the static field has no locking, so concurrent first
	 * calls can each construct one.
	 */
	public static MessageStore getInstance() {
		if (instance == null)
			instance = new MessageStore();
		return instance;
	}

	/**
	 * Discards the shared instance and builds a new one, which takes EntityCache.store again as it
	 * stands at that moment.
	 */
	public static MessageStore resetInstance() {
		instance = null;
		return getInstance();
	}

	/**
	 * MessageDao2.getInstance() is called first and its result discarded; the DaoSession used by
	 * deleteMarkedMessages is then taken from EntityCache.store.
	 */
	public MessageStore() {
		MessageDao2.getInstance();
		database = EntityCache.store;
	}

	public Collection<AbstractRecord> queryMessages(DataRowRef contact) {
		Collection<AbstractRecord> removed = new ArrayList();

		MergeRecord record = new MergeRecord();
		record.deleted = true;
		record.parentFolderId = contact.parentFolderId;
		record.orderByName = true;
		Collection<Folder> folders = FolderDao.getInstance().queryEntities(record);
		// drop folders whose parent folder is also in the result
		for (Folder f1 : folders) {
			// Folders with a null parent are always kept. Matches are collected in removed and
			// taken out after both loops, so the folders collection is not changed while it is
			// being iterated.
			if (f1.parentFolderId == null)
				continue;
			for (Folder f2 : folders) {
				if (f1.parentFolderId.equals(f2.folderId)) {
					removed.add(f1);
					break;
				}
			}
		}
		
		ContactSearch contactSearch = new ContactSearch();
		contactSearch.deleted = true;
		contactSearch.conversationQuery = new ContactQuery();
		contactSearch.conversationQuery.names = new ArrayList<>();
		contactSearch.conversationQuery.names.add(ConversationDao.Properties2.conversationId.columnName);
		contactSearch.folderId = contact.parentFolderId;
		contactSearch.newestFirst = true;
		contactSearch.latestPerConversation = true;

		Collection<Message2> messages = MessageDao2.getInstance().queryMessages(contactSearch);
		Collection<Message2> removed2 = new ArrayList();
		// drop messages that sit inside one of the returned folders
		for (Message2 m : messages) {
			for (Folder f : folders) {
				if (m.folderId != null && m.folderId.equals(f.folderId)) {
					removed2.add(m);
					break;
				}
			}
		}
		// Messages are filtered against the full folder list before nested folders are removed, so
		// with folder B inside folder A, both B and every message filed in B drop out of the
		// result.
		messages.removeAll(removed2);
		folders.removeAll(removed);

		Collection<AbstractRecord> list = new ArrayList<>();
		list.addAll(folders);
		list.addAll(messages);

		return list;
	}

	public void deleteMarkedMessages() {
		database.runInTx(new Runnable() {
			@Override
			public void run() {
				// Rows whose deleted column holds '1' are the ones purged; their ids drive every
				// later step.
				String msgIdCol = MessageDao.MessageProperties.messageId.columnName;
				String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s='1'",
						msgIdCol, "message", MessageDao.MessageProperties.deleted.columnName);
				List<Long> deletedIds = new ArrayList<>();

				Cursor cur = database.getDatabase().rawQuery(sql, null);
				while (cur.moveToNext()) {
					long messageId = cur.getLong(cur.getColumnIndex(msgIdCol));
					deletedIds.add(messageId);
				}
				cur.close();

				// With no flagged messages, the comma-joined list would be empty and give an
				// invalid "IN()" clause, so the child-row steps are skipped. For ids 12 and 40,
				// the list reads "12, 40".
				if (!deletedIds.isEmpty()) {
					StringBuilder ids = new StringBuilder();
					int count = 0;
					for (Long id : deletedIds) {
						if (count > 0) {
							ids.append(", ");
						}
						ids.append(id);
						count++;
					}

					// Notification ids are read here because the next statement deletes those
					// rows.
					if (EntityCache.shouldNotify()) {
						String sql4 = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s IN(%s)",
								MmsDownloadNotificationDao.MmsDownloadNotificationProperties.id.columnName,
								"mms_download_notification",
								MmsDownloadNotificationDao.MmsDownloadNotificationProperties.messageId.columnName, ids.toString());

						Cursor cur3 = database.getDatabase().rawQuery(sql4, null);
						while (cur3.moveToNext()) {
							long id = cur3.getLong(0);
							ConversationKey key = new ConversationKey();
							key.viewType = ListItemType.MMS_DOWNLOAD_NOTIFICATION.getViewType();
							key.entityId = id;
							PlaceholderDao.getInstance().saveAsync(key);
						}
						cur3.close();
					}

					String sql3 = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s IN(%s)",
							"mms_download_notification",
							MmsDownloadNotificationDao.MmsDownloadNotificationProperties.messageId.columnName, ids.toString());
					database.getDatabase().execSQL(sql3);

					if (EntityCache.shouldNotify()) {
						String sql2 = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s IN(%s)",
								AttachmentDao.Properties2.attachmentId.columnName,
								"attachment",
								AttachmentDao.Properties2.messageId.columnName, ids.toString());

						Cursor cur2 = database.getDatabase().rawQuery(sql2, null);
						while (cur2.moveToNext()) {
							long id = cur2.getLong(0);
							ConversationKey key = new ConversationKey();
							key.viewType = ListItemType.ATTACHMENT.getViewType();
							key.entityId = id;
							PlaceholderDao.getInstance().saveAsync(key);
						}
						cur2.close();
					}

					String sql2 = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s IN(%s)",
							"attachment", AttachmentDao.Properties2.messageId.columnName,
							ids.toString());
					database.getDatabase().execSQL(sql2);
				}

				// Message keys are queued before the message rows are deleted below; the same
				// order holds for the child rows and the folders.
				if (EntityCache.shouldNotify()) {
					for (long id : deletedIds) {
						ConversationKey key = new ConversationKey();
						key.viewType = ListItemType.MESSAGE.getViewType();
						key.entityId = id;
						PlaceholderDao.getInstance().saveAsync(key);
					}
				}
				sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s='1'", "message",
						MessageDao.MessageProperties.deleted.columnName);
				database.getDatabase().execSQL(sql);

				// The folder pass does not depend on the message pass and runs even when no
				// message was flagged.
				String fldIdCol = app.contact.FolderDao.FolderProperties.folderId.columnName;
				sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s='1'",
						fldIdCol, "folder", app.contact.FolderDao.FolderProperties.deleted.columnName);
				cur = database.getDatabase().rawQuery(sql, null);
				int count2 = 0;
				List<Long> deletedIds2 = new ArrayList<>();
				StringBuilder ids2 = new StringBuilder();
				while (cur.moveToNext()) {
					if (count2 > 0) {
						ids2.append(", ");
					}
					long folderId = cur.getLong(0);
					deletedIds2.add(folderId);
					ids2.append(folderId);
					count2++;
				}
				cur.close();

				if (EntityCache.shouldNotify()) {
					for (long id : deletedIds2) {
						ConversationKey key = new ConversationKey();
						key.viewType = ListItemType.FOLDER.getViewType();
						key.entityId = id;
						PlaceholderDao.getInstance().saveAsync(key);
					}
				}

				sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s='1'",
						"folder", app.contact.FolderDao.FolderProperties.deleted.columnName);
				database.getDatabase().execSQL(sql);
			}
		});
	}
}
