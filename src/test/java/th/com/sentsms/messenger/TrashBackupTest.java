/*
 * Drives the trash, backup and restore screens through clicks and menu calls on Robolectric
 * activities, and checks the stored messages, folders and blocklist after each step. setUp builds
 * the same data for every test: two conversations, a folder Old with a subfolder Inner, and four
 * messages with rising dates, one of bob's filed in Inner. trashSome moves that folder tree and
 * alice's whole conversation to the trash; rows, row and confirm read and work the trash list and
 * its confirmation dialogs. The backup tests register FolderDocs as the picker's documents
 * provider over a real cache folder, so the app writes and reads actual files.
 */
package th.com.sentsms.messenger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.BlockedMessageCache;
import app.cache.BlockedNumberDao;
import app.cache.FolderDao;
import app.cache.MessageDao2;
import app.contact.AbstractRecord;
import app.contact.BlacklistEntry;
import app.contact.Conversation;
import app.contact.Folder;
import app.contact.Message2;
import app.contact.model.SyncRecord;
import app.util.MessengerUtils;
import app.settings.AppState;
import co.caldeto.messenger.activity.BaseActivity;
import co.caldeto.messenger.activity.ConversationActivity;
import co.caldeto.messenger.activity.MainActivity;
import co.caldeto.messenger.activity.RestoreActivity;
import co.caldeto.messenger.activity.TrashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.com.sentsms.messenger.DataLayerTest.conversation;
import static th.com.sentsms.messenger.DataLayerTest.findFolder;
import static th.com.sentsms.messenger.DataLayerTest.folder;
import static th.com.sentsms.messenger.DataLayerTest.message;
import static th.com.sentsms.messenger.DataLayerTest.texts;
import static th.com.sentsms.messenger.TestSupport.toast;

/**
 * Trash, backup and restore: the user's steps on the app's screens, the database after each.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashBackupTest {

    /**
     * The authority FolderDocs is registered under; the tree and document URIs below are built
     * with it so the app's calls reach FolderDocs.
     */
    static final String DOCS = "th.com.sentsms.messenger.testdocs";

    Application app;
    Conversation alice;
    Conversation bob;
    Folder old;
    Folder inner;

    @Before
    public void setUp() {
        AppState.setAppContext(RuntimeEnvironment.getApplication());
        app = TestSupport.setUp();
        // Dates rise from 1000 to 4000, which is the order of the text lists in the assertions:
        // alice's two messages, then bob's.
        alice = conversation("5550101");
        bob = conversation("5550202");
        old = folder("Old", null);
        inner = folder("Inner", old.folderId);
        message(alice, "hi alice", 1000, null);
        message(alice, "bye alice", 2000, null);
        // Only bob's first message is filed in Inner, so trashing Old takes it along while "bob
        // live" stays out of the trash.
        message(bob, "bob in inner", 3000, inner.folderId);
        message(bob, "bob live", 4000, null);
    }

    /** The trash as the user makes it: a folder tree and a whole conversation moved there. */
    void trashSome() {
        // Trashing Old carries Inner and the message filed there with it, as the browse test
        // shows.
        FolderDao.getInstance().moveToTrash(old);
        MessageDao2.getInstance().moveConversationToTrash(alice.conversationId);
    }

    static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.trash_listview);
        // A RecyclerView binds no rows until it is measured and laid out; the 2000-pixel height
        // leaves room for every row of these short lists.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are read from the adapter, not from views: a folder shows as "folder <name>",
            // and anything else is cast to Message2 and shown by its text.
            AbstractRecord r = (AbstractRecord) ((app.adapter.MessageListAdapter) list.getAdapter()).getItem(i);
            names.add(r instanceof Folder ? "folder " + ((Folder) r).folderName : ((Message2) r).text);
        }
        return names;
    }

    static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.trash_listview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // For a position not bound by the layout above, the view holder is null and this throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void confirm() {
        // Acts on the newest dialog, which must have a yes_button; idling afterwards runs the work
        // posted by the confirmation before the test checks results.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.yes_button).performClick();
        TestSupport.idle();
    }

    @Test
    public void browseTrashShowsTrashedFoldersAndConversationsIntoAndOutOfFolders() {
        trashSome();
        ActivityController<TrashActivity> c = Robolectric.buildActivity(TrashActivity.class).setup();
        TrashActivity trash = c.get();
        // The top level shows the trashed folder Old and alice's conversation as a single row with
        // its newer message; bob's filed message appears only inside the folders.
        assertEquals(Arrays.asList("folder Old", "bye alice"), rows(trash));

        // Clicking a folder row opens it: Old holds Inner, and Inner holds bob's message.
        row(trash, 0).performClick();
        assertEquals(Arrays.asList("folder Inner"), rows(trash));
        row(trash, 0).performClick();
        assertEquals(Arrays.asList("bob in inner"), rows(trash));

        // Two back clicks climb from Inner back to the top; a back press at the top then closes
        // the screen with RESULT_OK.
        trash.findViewById(R.id.back_view).performClick();
        trash.findViewById(R.id.back_view).performClick();
        assertEquals(Arrays.asList("folder Old", "bye alice"), rows(trash));
        trash.onBackPressed();
        assertTrue(trash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trash).getResultCode());
    }

    @Test
    public void restoreFromTrashByToolbarAndFromTheTrashedConversation() {
        trashSome();
        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class).setup().get();
        // Long clicks select both top rows; the toolbar restore brings back the folder tree with
        // bob's filed message and all of alice's conversation.
        row(trash, 0).performLongClick();
        row(trash, 1).performLongClick();
        trash.findViewById(R.id.restore_view).performClick();
        assertEquals(new ArrayList<String>(), rows(trash));
        assertFalse(findFolder(old.folderId).deleted);
        assertEquals(Arrays.asList("bob in inner", "bob live"), texts(bob.conversationId, false));
        assertEquals(Arrays.asList("hi alice", "bye alice"), texts(alice.conversationId, false));

        // Trashed again so the conversation screen can be opened in its trashed state, which the
        // two extras below request.
        MessageDao2.getInstance().moveConversationToTrash(alice.conversationId);

        // the trashed conversation opened from the trash offers Restore
        Intent open = new Intent(app, ConversationActivity.class).putExtra("coni", alice.conversationId)
                .putExtra("dltd", true);
        ConversationActivity ca = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        // Restore sets RESULT_OK; idling lets the restore's posted work finish before the database
        // is checked.
        ca.findViewById(R.id.restore_conversation_view).performClick();
        TestSupport.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(ca).getResultCode());
        assertEquals(Arrays.asList("hi alice", "bye alice"), texts(alice.conversationId, false));
    }

    @Test
    public void deleteForGoodByToolbarAndInsideTheTrashedConversation() {
        trashSome();
        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class).setup().get();
        // Only row 0, folder Old, is selected: deleting it for good removes Old, Inner and the
        // message filed in Inner, and leaves "bob live" and alice's trashed conversation.
        row(trash, 0).performLongClick();
        trash.findViewById(R.id.delete_view).performClick();
        confirm();
        assertEquals(Arrays.asList("bye alice"), rows(trash));
        assertNull(findFolder(old.folderId));
        assertNull(findFolder(inner.folderId));
        assertEquals(Arrays.asList("bob live"), texts(bob.conversationId, null));

        Intent open = new Intent(app, ConversationActivity.class).putExtra("coni", alice.conversationId)
                .putExtra("dltd", true);
        ConversationActivity ca = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        ca.findViewById(R.id.delete_conversation_view).performClick();
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(ca).getResultCode());
        assertEquals(new ArrayList<String>(), texts(alice.conversationId, null));
    }

    @Test
    public void emptyTheTrash() {
        trashSome();
        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class).setup().get();
        // Emptying the trash after confirmation removes every trashed item; only messages outside
        // the trash, here "bob live", remain.
        trash.findViewById(R.id.trash_view).performClick();
        confirm();
        assertEquals(new ArrayList<String>(), rows(trash));
        assertEquals(app.getString(R.string.all_messages_deleted_permanently), toast());
        assertEquals(new ArrayList<String>(), texts(alice.conversationId, null));
        assertEquals(Arrays.asList("bob live"), texts(bob.conversationId, null));
        assertNull(findFolder(old.folderId));
        assertNull(findFolder(inner.folderId));
    }

    @Test
    public void restoringAMessageWhoseFolderIsInTrashPutsItAtTopLevel() {
        // Only the folder tree is trashed, so bob's single trashed message is the one that was in
        // Inner.
        FolderDao.getInstance().moveToTrash(old);
        Message2 m = new Message2();
        // Double-brace initialisation: an anonymous ContactSearch subclass sets the fields in its
        // initialiser.
        m.messageId = MessageDao2.getInstance().queryMessages(new app.contact.model.ContactSearch() {{
            conversationId = bob.conversationId;
            deleted = true;
        }}).iterator().next().messageId;
        // The message is given Inner's id although Inner is still in the trash; the restore must
        // then file it at the top level, as the name of the test states.
        m.folderId = inner.folderId;
        MessageDao2.getInstance().restoreFromTrash(m);
        app.contact.model.ContactSearch top = new app.contact.model.ContactSearch();
        top.conversationId = bob.conversationId;
        top.folderId = -700000L;
        top.deleted = false;
        // Oldest first puts "bob in inner" (date 3000) before "bob live" (4000).
        top.oldestFirst = true;
        List<String> texts = new ArrayList<>();
        for (Message2 x : MessageDao2.getInstance().queryMessages(top)) {
            texts.add(x.text);
        }
        assertEquals(Arrays.asList("bob in inner", "bob live"), texts);
    }

    // ---- backup and restore ----

    /** The system picker's documents provider over a real folder of this machine (document id = path). */
    public static class FolderDocs extends TestSupport.Provider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Handles the create-document call: the parent's document id is a folder path, an
            // empty file with the requested display name is made there, and its path becomes the
            // new document id. Every method name is handled this way.
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            File f = new File(DocumentsContract.getDocumentId(parent),
                    extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            try {
                f.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, f.getPath()));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Returns one row with the file's name and size; the projection, selection and sort
            // order are ignored. A missing file gives size 0, as File.length does.
            File f = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the real file in the mode given, converted by parseMode, so what the app
            // writes lands on disk.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream";
        }
    }

    /**
     * The picked folder lives in the app's cache dir; FolderDocs is registered under DOCS so URIs
     * built with that authority reach it.
     */
    File backupFolder() throws IOException {
        File dir = new File(app.getCacheDir(), "picked");
        dir.mkdirs();
        Robolectric.setupContentProvider(FolderDocs.class, DOCS);
        return dir;
    }

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper each time so
     * results posted from background work are delivered; the final assert fails the test if done
     * is still false.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    /** Menu Backup: the picker answers with a folder, the file there is the database. */
    File backUp(BaseActivity main) throws Exception {
        final File dir = backupFolder();
        // The menu call with this id must start a tree picker, which the action check below
        // requires.
        main.onMenuItemSelected(435235635, main);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The tree's document id is the folder's absolute path, which FolderDocs reads back as a
        // File.
        Uri tree = DocumentsContract.buildTreeDocumentUri(DOCS, dir.getAbsolutePath());
        // Hands the picker's answer to the activity as if the user had chosen the folder.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                File[] files = dir.listFiles();
                // Done only when exactly one non-empty file exists and a toast has been shown.
                return files.length == 1 && files[0].length() > 0 && ShadowToast.getLatestToast() != null;
            }
        });
        File backup = dir.listFiles()[0];
        assertTrue(backup.getName(), backup.getName().endsWith(".hsmsb"));
        assertEquals(app.getString(R.string.backup_made, backup.getName()), toast());
        // The chosen tree URI is kept in the preferences under buu.
        assertEquals(tree.toString(), android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getString("buu", null));
        return backup;
    }

    /** A backup in which 0861112222 is blocked; after it, that number is unblocked and 0899990000 blocked. */
    File backUpAndChangeBlocklist(MainActivity main) throws Exception {
        // Blocked before the backup so the backup holds the entry; afterwards it is removed from
        // both the DAO and MessengerUtils and another number is blocked, so restored state differs
        // from current state.
        BlacklistEntry blockedInBackup = BlocklistTest.block(null, "0861112222");
        File backup = backUp(main);
        BlockedNumberDao.getInstance().delete(blockedInBackup);
        MessengerUtils.removeBlacklistEntry(blockedInBackup);
        BlocklistTest.block(null, "0899990000");
        return backup;
    }

    /** Right after a restore, the backup's blocklist is in force: its number is blocked, the one blocked since is not. */
    static void assertRestoredBlocklistInForce() {
        // the phone on vibrate: the main screen, still open, plays no ringtone (the host has none)
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The first number must land in the blocked-messages cache and the second in the inbox,
        // which holds only if the restored blocklist replaced the current one.
        BlocklistTest.deliverSms("0861112222", "blocked by the backup");
        BlocklistTest.deliverSms("0899990000", "blocked no more");
        assertEquals("blocked by the backup",
                BlocklistTest.only(BlockedMessageCache.getInstance().queryEntities((SyncRecord) null)).text);
        List<String> inbox = new ArrayList<>();
        for (Message2 m : BlocklistTest.inbox()) {
            inbox.add(m.text);
        }
        assertTrue(inbox.toString(), inbox.contains("blocked no more"));
        assertFalse(inbox.contains("blocked by the backup"));
    }

    @Test
    public void backUpTheDatabaseToAHsmsbFileInThePickedFolder() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File backup = backUp(main);
        // The backup file is opened directly as a read-only SQLite database, and its message table
        // is read in date order.
        android.database.sqlite.SQLiteDatabase copy = android.database.sqlite.SQLiteDatabase.openDatabase(
                backup.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        Cursor c = copy.rawQuery("SELECT text FROM message ORDER BY date", null);
        List<String> texts = new ArrayList<>();
        while (c.moveToNext()) {
            texts.add(c.getString(0));
        }
        c.close();
        copy.close();
        assertEquals(Arrays.asList("hi alice", "bye alice", "bob in inner", "bob live"), texts);
        // the app goes on with its database after the copy
        assertEquals(Arrays.asList("hi alice", "bye alice"), texts(alice.conversationId, false));
    }

    /** Backup and restore from the menu of a screen other than the main one: that screen stays to take the picked file. */
    @Test
    public void backUpAndRestoreFromTheTrashScreenKeepItOpenForThePick() throws Exception {
        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class).setup().get();
        backUp(trash);
        assertFalse(trash.isFinishing());
        // The restore menu id must start a document picker; the screen stays open, since the pick
        // comes back to it.
        trash.onMenuItemSelected(24539355, trash);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(trash).getNextStartedActivity().getAction());
        assertFalse(trash.isFinishing());
    }

    @Test
    public void restoreFromAChosenBackupFile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File backup = backUpAndChangeBlocklist(main);
        // Alice's messages are deleted for good after the backup, so seeing them again proves the
        // restore.
        MessageDao2.getInstance().moveConversationToTrash(alice.conversationId);
        MessageDao2.getInstance().deleteTrashedMessages(alice.conversationId);
        assertEquals(new ArrayList<String>(), texts(alice.conversationId, null));

        main.onMenuItemSelected(24539355, main);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The document lies under a tree of the backup's folder; its document id is the backup's
        // absolute path, which FolderDocs.openFile opens.
        Uri tree = DocumentsContract.buildTreeDocumentUri(DOCS, backup.getParent());
        Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, backup.getAbsolutePath());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
        // A confirmation dialog comes before the data is replaced.
        confirm();
        assertEquals(app.getString(R.string.data_restored), toast());
        assertEquals(Arrays.asList("hi alice", "bye alice"), texts(alice.conversationId, false));
        assertRestoredBlocklistInForce();
        // After the restore the main screen finishes and starts a new MainActivity.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoreByOpeningAHsmsbFileAndAWrongFileIsRefused() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File backup = backUpAndChangeBlocklist(main);
        main.finish();
        MessageDao2.getInstance().moveConversationToTrash(bob.conversationId);
        MessageDao2.getInstance().deleteTrashedMessages(bob.conversationId);

        // An empty file with a .txt name, opened by file URI, must be refused with a toast.
        File wrong = new File(app.getCacheDir(), "notes.txt");
        wrong.createNewFile();
        RestoreActivity refused = Robolectric.buildActivity(RestoreActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(wrong))).setup().get();
        assertEquals(app.getString(R.string.unsupported_file_type), toast());
        // Moves the looper clock 2.5 seconds ahead so delayed work posted on refusal runs; after
        // that the screen must be finishing, with nothing restored.
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(refused.isFinishing());
        assertEquals(new ArrayList<String>(), texts(bob.conversationId, null));

        // Opening the .hsmsb backup by file URI asks for confirmation, then restores bob's deleted
        // messages and the backup's blocklist.
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup))).setup().get();
        confirm();
        assertEquals(app.getString(R.string.data_restored), toast());
        assertEquals(Arrays.asList("bob in inner", "bob live"), texts(bob.conversationId, false));
        assertRestoredBlocklistInForce();
        assertTrue(restore.isFinishing());
    }
}
