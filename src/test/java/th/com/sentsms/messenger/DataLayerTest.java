/*
 * Exercises the storage layer against the real SQLite database through the app's cache and DAO
 * singletons, with no screens involved. The static helpers build and save conversations, messages
 * and folders, and texts reads a conversation's message texts back oldest first with a three-way
 * deleted filter. Each test then writes through one DAO call and checks the result by reading back
 * through the query objects ContactQuery, ContactSearch, ContactFilter and MergeRecord.
 * TestSupport.setUp returns the Application whose database path the first test inspects.
 */
package th.com.sentsms.messenger;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cache.AttachmentCache;
import app.cache.BlockedNumberDao;
import app.cache.EntityCache;
import app.cache.FolderDao;
import app.cache.MessageDao;
import app.cache.MessageDao2;
import app.cache.SettingsStore;
import app.contact.Attachment;
import app.contact.AttachmentDao;
import app.contact.BlacklistEntry;
import app.contact.Conversation;
import app.contact.ConversationDao;
import app.contact.Folder;
import app.contact.Message2;
import app.contact.MmsMessage;
import app.contact.model.ContactFilter;
import app.contact.model.ContactInfo;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.contact.model.MergeRecord;
import app.exception.AppException;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;
import app.model.ColorPreset;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The data layer on the real database, through the app's own caches.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The application from TestSupport.setUp, kept for its database path and for reopening the
     * caches.
     */
    Application app;

    @Before
    public void setUp() {
        AppState.setAppContext(RuntimeEnvironment.getApplication());
        app = TestSupport.setUp();
    }

    static Conversation conversation(String number) {
        Conversation c = new Conversation();
        c.phoneNumber = number;
        // Stores the normalized form next to the displayed number, since conversations are looked
        // up by the normalized one.
        c.phoneNumberWithoutFormattingCharacters = AppUtils.normalizePhoneNumber(number);
        MessageDao.getInstance().saveAsync(c);
        return c;
    }

    /**
     * The date is in milliseconds and fixes the order texts returns; folderId may be null for
     * messages outside any folder.
     */
    static Message2 message(Conversation c, String text, long date, Long folderId) {
        Message2 m = new Message2();
        m.conversationId = c.conversationId;
        m.folderId = folderId;
        m.phoneNumber = c.phoneNumberWithoutFormattingCharacters;
        m.text = text;
        m.type = FolderType.INBOX.value();
        m.status = DeliveryState.SUCCESS.getLabel();
        m.serviceType = MessageType.SMS.value();
        m.date = new Date(date);
        MessageDao2.getInstance().saveAsync(m);
        return m;
    }

    static List<String> texts(Long conversationId, Boolean deleted) {
        ContactSearch search = new ContactSearch();
        search.conversationId = conversationId;
        // False lists only messages outside the trash, true only trashed ones, and null both, as
        // messageTrashRestoreAndDeleteForGood relies on.
        search.deleted = deleted;
        search.oldestFirst = true;
        List<String> texts = new ArrayList<>();
        for (Message2 m : MessageDao2.getInstance().queryMessages(search)) {
            texts.add(m.text);
        }
        return texts;
    }

    static Folder folder(String name, Long parentId) {
        Folder f = new Folder();
        f.folderName = name;
        f.parentFolderId = parentId;
        FolderDao.getInstance().saveAsync(f);
        return f;
    }

    static Folder findFolder(Long id) {
        // Folders are looked up by id through a MergeRecord query; null comes back when no row
        // matches.
        MergeRecord q = new MergeRecord();
        q.folderId = id;
        Collection<Folder> found = FolderDao.getInstance().queryEntities(q);
        return found.isEmpty() ? null : found.iterator().next();
    }

    @Test
    public void openDatabaseCreatesAllTablesAndOneDefaultSettingsRow() {
        assertTrue(app.getDatabasePath("messenger.sqlite").isFile());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("messenger.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Reads table names straight from sqlite_master, so the check does not go through the
        // app's own code.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        List<String> tables = new ArrayList<>();
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        db.close();
        for (String t : new String[]{"settings", "folder", "conversation", "message", "attachment",
                "mms_download_notification", "sent_mms_info", "apn", "blacklist", "keyword_filter", "blocked_message"}) {
            assertTrue(t + " in " + tables, tables.contains(t));
        }
        // A null query returns every settings row, and a fresh database must hold exactly one.
        Collection<MmsMessage> rows = SettingsStore.getInstance().queryEntities(null);
        assertEquals(1, rows.size());
        MmsMessage s = rows.iterator().next();
        assertEquals(ThemeMode.LIGHT.value(), s.themeMode);
        assertEquals(ColorPreset.SKY_BLUE.value(), s.colorScheme);
        assertEquals(16f, s.fontSize, 0.001f);
        // The default maximum MMS size is 300 KiB, that is 307200 bytes.
        assertEquals(300 * 1024, s.maxMmsSize);
    }

    @Test
    public void storesAndListsTheMessagesOfAConversation() {
        Conversation c = conversation("+1 (555) 010-2000");
        Conversation other = conversation("5550303");
        // Messages of both conversations interleave by date (1000, 1500, 2000), yet the
        // per-conversation list returns only "first" and "second".
        message(c, "first", 1000, null);
        message(other, "elsewhere", 1500, null);
        message(c, "second", 2000, null);

        assertEquals(java.util.Arrays.asList("first", "second"), texts(c.conversationId, false));

        // the main list: one row per conversation, its newest message, with the conversation joined
        ContactSearch search = new ContactSearch();
        search.deleted = false;
        search.latestPerConversation = true;
        search.newestFirst = true;
        search.conversationQuery = new ContactQuery();
        Collection<Message2> rows = MessageDao2.getInstance().queryMessages(search);
        // One row per conversation: c's newest is "second" at 2000 and other's is "elsewhere" at
        // 1500, so newest-first puts "second" on top.
        assertEquals(2, rows.size());
        Message2 top = rows.iterator().next();
        assertEquals("second", top.text);
        // The joined conversation keeps the number exactly as it was entered, formatting and all.
        assertEquals("+1 (555) 010-2000", top.thread.phoneNumber);
    }

    @Test
    public void createsAConversationAndFindsItAgainByNumber() {
        Conversation c = conversation("+1 (555) 010-2000");
        assertTrue(c.conversationId != null);

        ContactQuery q = new ContactQuery();
        // A differently formatted spelling of the same number normalizes to the same key and so
        // finds the one stored conversation.
        q.number = AppUtils.normalizePhoneNumber("+1 555 010 2000");
        Collection<Conversation> found = MessageDao.getInstance().queryEntities(q);
        assertEquals(1, found.size());
        assertEquals(c.conversationId, found.iterator().next().conversationId);
        assertEquals("+1 (555) 010-2000", found.iterator().next().phoneNumber);
    }

    /** A caller's column list may end with the blob column, which is read apart from the others. */
    @Test
    public void columnListsEndingWithTheBlobColumnStillQuery() {
        Conversation c = new Conversation();
        c.phoneNumber = "5550100";
        c.backgroundImageBytes = new byte[] {1, 2, 3};
        MessageDao.getInstance().saveAsync(c);
        ContactQuery q = new ContactQuery();
        q.number = "5550100";
        // The blob column is deliberately the last in the requested list.
        q.names = java.util.Arrays.asList(ConversationDao.Properties.conversationId.columnName,
                ConversationDao.Properties.backgroundImageBytes.columnName);
        Conversation found = MessageDao.getInstance().queryEntities(q).iterator().next();
        assertEquals(c.conversationId, found.conversationId);
        assertArrayEquals(new byte[] {1, 2, 3}, found.backgroundImageBytes);

        Attachment a = new Attachment();
        a.messageId = 7;
        a.fileName = "a.png";
        a.fileBytes = new byte[] {4, 5};
        AttachmentCache.getInstance().saveAsync(a);
        ContactFilter f = new ContactFilter();
        // Same check for attachments: the list requested for the rows of message 7 ends with the
        // file bytes column.
        f.messageId = 7L;
        f.names = java.util.Arrays.asList(AttachmentDao.Properties.attachmentId.columnName,
                AttachmentDao.Properties.fileBytes.columnName);
        Attachment got = AttachmentCache.getInstance().queryEntities(f).iterator().next();
        assertEquals(a.attachmentId, got.attachmentId);
        assertArrayEquals(new byte[] {4, 5}, got.fileBytes);
    }

    @Test
    public void folderCreateRenameTrashAndRestore() {
        Folder work = folder("Work", null);
        Folder sub = folder("Sub", work.folderId);
        folder("Home", null);
        Conversation c = conversation("5550100");
        message(c, "in sub", 1000, sub.folderId);

        FolderDao.getInstance().rename(work, "Jobs");
        assertEquals("Jobs", findFolder(work.folderId).folderName);
        try {
            // "home" differs from the existing "Home" only in case, yet it is refused, so folder
            // names are compared without regard to case.
            FolderDao.getInstance().rename(work, "home");
            fail("duplicate name accepted");
        } catch (AppException e) {
            assertEquals(R.string.another_folder_exist_with_same_name, e.getMessageResId());
        }
        // A refused rename leaves the stored name untouched.
        assertEquals("Jobs", findFolder(work.folderId).folderName);

        // Trashing a folder also trashes its subfolder, and the message in that subfolder drops
        // out of the conversation's live list.
        FolderDao.getInstance().moveToTrash(findFolder(work.folderId));
        assertTrue(findFolder(work.folderId).deleted);
        assertTrue(findFolder(sub.folderId).deleted);
        assertEquals(new ArrayList<String>(), texts(c.conversationId, false));

        // Restoring the parent brings back the subfolder and the message inside it.
        FolderDao.getInstance().restoreFromTrash(findFolder(work.folderId));
        assertFalse(findFolder(work.folderId).deleted);
        assertFalse(findFolder(sub.folderId).deleted);
        assertEquals(java.util.Arrays.asList("in sub"), texts(c.conversationId, false));
    }

    @Test
    public void aFolderIsNotMovedIntoItsOwnSubfolder() {
        Folder work = folder("Work", null);
        Folder sub = folder("Sub", work.folderId);

        // Making Work a child of its own subfolder is ignored: its parent stays null instead of
        // forming a loop.
        FolderDao.getInstance().setParent(findFolder(work.folderId), sub.folderId);
        assertNull(findFolder(work.folderId).parentFolderId);
        // collectChildIds lists the ids of the folder's children, here only Sub.
        assertEquals(java.util.Arrays.asList(sub.folderId), FolderDao.getInstance().collectChildIds(work.folderId));
    }

    @Test
    public void messageTrashRestoreAndDeleteForGood() {
        Conversation c = conversation("5550100");
        Message2 a = message(c, "a", 1000, null);
        message(c, "b", 2000, null);

        // Trashing moves "a" from the live list to the trashed list, and restoring puts it back in
        // date order.
        MessageDao2.getInstance().moveToTrash(a);
        assertEquals(java.util.Arrays.asList("b"), texts(c.conversationId, false));
        assertEquals(java.util.Arrays.asList("a"), texts(c.conversationId, true));

        MessageDao2.getInstance().restoreFromTrash(a);
        assertEquals(java.util.Arrays.asList("a", "b"), texts(c.conversationId, false));

        MessageDao2.getInstance().delete(a);
        // Deleting for good removes the row, so even the unfiltered query returns only "b".
        assertEquals(java.util.Arrays.asList("b"), texts(c.conversationId, null));
    }

    @Test
    public void blacklistEntryAddMatchAndRemove() {
        BlacklistEntry e = new BlacklistEntry();
        e.phoneNumber = "+1 (555) 010-9999";
        BlockedNumberDao.getInstance().saveAsync(e);

        ContactInfo byNumber = new ContactInfo();
        // The entry was stored in a formatted form but is found by the plain digits.
        byNumber.setNumber("+15550109999");
        assertEquals(1, BlockedNumberDao.getInstance().queryEntities(byNumber).size());

        BlacklistEntry again = new BlacklistEntry();
        // Another formatting of the same number counts as a duplicate and is refused with its
        // resource id.
        again.phoneNumber = "+1 555 010 9999";
        try {
            BlockedNumberDao.getInstance().saveAsync(again);
            fail("duplicate number accepted");
        } catch (AppException ex) {
            assertEquals(R.string.number_already_exist_in_blacklist, ex.getMessageResId());
        }

        BlockedNumberDao.getInstance().delete(e);
        assertTrue(BlockedNumberDao.getInstance().queryEntities(byNumber).isEmpty());
    }

    @Test
    public void settingsRowSurvivesReopeningTheDatabase() {
        MmsMessage s = SettingsStore.getInstance().queryEntities(null).iterator().next();
        s.themeMode = ThemeMode.DARK.value();
        s.fontSize = 20f;
        s.fontName = "serif";
        s.lightTextColor = 0xff112233;
        s.notificationRingtone = "content://ring/1";
        s.maxMmsSize = 600 * 1024;
        // Changes several settings columns and leaves darkTextColor unset, so reading back checks
        // that null survives too.
        SettingsStore.getInstance().save(s);

        // Rebuilds the caches from the database, so the checks that follow read what was persisted
        // rather than what the cache held in memory.
        EntityCache.initializeCaches(app);

        Collection<MmsMessage> rows = SettingsStore.getInstance().queryEntities(null);
        assertEquals(1, rows.size());
        MmsMessage r = rows.iterator().next();
        assertEquals(ThemeMode.DARK.value(), r.themeMode);
        assertEquals(20f, r.fontSize, 0.001f);
        assertEquals("serif", r.fontName);
        // lightTextColor is stored as an Integer, so the expected value is boxed for the
        // comparison.
        assertEquals(Integer.valueOf(0xff112233), r.lightTextColor);
        assertNull(r.darkTextColor);
        assertEquals("content://ring/1", r.notificationRingtone);
        assertEquals(600 * 1024, r.maxMmsSize);
    }
}
