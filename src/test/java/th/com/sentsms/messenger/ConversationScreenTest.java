/*
 * Drives the conversation screen under Robolectric: each test stores a conversation and its
 * messages through the app's own DAOs, opens ConversationActivity on an intent that names that
 * conversation, clicks through menus, dialogs and per-message actions, then checks what was
 * stored, shown or started. The static helpers carry the flow: conv and msg save rows, open builds
 * the activity and lets it settle, menu opens the menu and taps a caption, and tap finds a shown
 * view by its text across all window roots and clicks its nearest clickable ancestor. After every
 * click the tests let TestSupport idle before they read the database or the views.
 */
package th.com.sentsms.messenger;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.BlockedNumberDao;
import app.cache.FolderDao;
import app.cache.MessageDao;
import app.cache.MessageDao2;
import app.contact.Attachment;
import app.contact.Conversation;
import app.contact.Folder;
import app.contact.Message2;
import app.contact.model.ContactInfo;
import app.contact.model.ContactQuery;
import app.model.ColorPreset;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;
import app.settings.AppState;
import co.caldeto.messenger.activity.ContactsOfConversationsActivity;
import co.caldeto.messenger.activity.ConversationActivity;
import co.caldeto.messenger.activity.MainActivity;
import co.caldeto.messenger.customview.GifImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static th.com.sentsms.messenger.TestSupport.byId;
import static th.com.sentsms.messenger.TestSupport.find;
import static th.com.sentsms.messenger.TestSupport.messages;
import static th.com.sentsms.messenger.TestSupport.roots;
import static th.com.sentsms.messenger.TestSupport.stored;

/** The conversation screen's menu, per-message actions, forward and new conversation. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {

    @Before
    public void setUp() throws Exception {
        AppState.setAppContext(RuntimeEnvironment.getApplication());
        TestSupport.setUp();
        // FileProvider keeps the first test's cache directories; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it is made accessible and then read with a null
        // receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void forwardMessageHandsTextAndFileToChosenConversation() {
        Conversation a = conv("5550001", "Ann"), b = conv("5550002", "Bob");
        msg(a, "see you", FolderType.INBOX, "note.txt");
        // Opened with the trash flag false, so the screen lists the conversation's live messages.
        ConversationActivity ca = open(a, false);
        // Tapping the bubble brings up the message's action list, and the next tap picks Forward
        // from it.
        tap("see you");
        tap("Forward");
        // Forward hands the text over as EXTRA_TEXT and the attachment as a copied file whose path
        // is the first entry of the "fpl" list.
        Intent fwd = shadowOf(ca).getNextStartedActivity();
        assertEquals(ContactsOfConversationsActivity.class.getName(), fwd.getComponent().getClassName());
        assertEquals("see you", fwd.getStringExtra(Intent.EXTRA_TEXT));
        File copy = new File(fwd.getStringArrayListExtra("fpl").get(0));
        assertTrue(copy.exists());
        // The picker is built from the forward intent itself, so it receives the text and file
        // list to pass on.
        ContactsOfConversationsActivity pick = Robolectric.buildActivity(ContactsOfConversationsActivity.class, fwd).setup().get();
        TestSupport.idle();
        tap("Bob");
        Intent open = shadowOf(pick).getNextStartedActivity();
        // Choosing Bob opens his conversation, which is identified by the "coni" extra.
        assertEquals(b.conversationId.longValue(), open.getLongExtra("coni", -1));
        ConversationActivity cb = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        // Moves the main looper on by 100 ms so that work the opened conversation posts with a
        // delay runs before the checks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("see you", ((EditText) cb.findViewById(R.id.message_edittext)).getText().toString());
        assertEquals(View.VISIBLE, cb.findViewById(R.id.attachments_relativelayout).getVisibility());
        // Once the receiving conversation has loaded the forwarded file into its compose area, the
        // copy handed over by the forward no longer exists.
        assertFalse(copy.exists());
        // In the compose area a tap on an attachment opens a menu with View and Delete rather than
        // opening the file directly.
        tap("note.txt");
        tap("View");
        assertEquals("th.com.sentsms.messenger.fileprovider", shadowOf(cb).getNextStartedActivity().getData().getAuthority());
        tap("note.txt");
        tap("Delete");
        // Deleting the only pending attachment hides the whole attachments area.
        assertEquals(View.GONE, cb.findViewById(R.id.attachments_relativelayout).getVisibility());
    }

    @Test
    public void newConversationFromPlusIsStoredAndOpened() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        main.findViewById(R.id.add_view).performClick();
        Intent pickIntent = shadowOf(main).getNextStartedActivity();
        ContactsOfConversationsActivity pick = Robolectric.buildActivity(ContactsOfConversationsActivity.class, pickIntent).setup().get();
        ((EditText) pick.findViewById(R.id.search_edittext)).setText("5550009");
        TestSupport.idle();
        tap("New message to");
        ContactQuery q = new ContactQuery();
        q.number = "5550009";
        // Tapping that row has already stored a conversation for the number, and it is looked up
        // here by that number.
        Conversation stored = MessageDao.getInstance().queryEntities(q).iterator().next();
        Intent open = shadowOf(pick).getNextStartedActivity();
        assertEquals(stored.conversationId.longValue(), open.getLongExtra("coni", -1));
        ConversationActivity ca = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        // A new conversation with no contact name is titled with its number.
        assertEquals("5550009", ((TextView) ca.findViewById(R.id.title_textview)).getText().toString());
        // When the conversation it opened returns RESULT_OK, the picker finishes and passes the
        // "mi" extra on as its own result; with 5L in, 5L comes out.
        shadowOf(pick).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("mi", 5L));
        assertTrue(pick.isFinishing());
        assertEquals(5L, shadowOf(pick).getResultIntent().getLongExtra("mi", -1));
    }

    @Test
    public void colourIsChosenAndStored() {
        Conversation c = conv("5550001", "Ann");
        ConversationActivity ca = open(c, false);
        menu(ca, R.string.color);
        ViewGroup table = (ViewGroup) byId(R.id.color_schemes_tablelayout);
        ((ViewGroup) table.getChildAt(0)).getChildAt(2).performClick();
        byId(R.id.ok_button).performClick();
        TestSupport.idle();
        assertEquals(ColorPreset.values()[2].value(), stored(c).color);
    }

    @Test
    public void backgroundImageIsSetAndRemoved() throws Exception {
        Conversation c = conv("5550001", "Ann");
        ConversationActivity ca = open(c, false);
        menu(ca, R.string.background_image);
        // Choosing a background image starts an activity for a result, and its intent is reused to
        // deliver that result.
        Intent chooser = shadowOf(ca).getNextStartedActivityForResult().intent;
        File png = new File(ca.getCacheDir(), "bg.png");
        FileOutputStream out = new FileOutputStream(png);
        // Writes a real 8 by 8 PNG so the screen can decode it into a bitmap.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(ca).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        TestSupport.idle();
        // The stored bytes have the file's exact length, so the image is kept as read from the
        // file and not re-encoded.
        assertEquals(png.length(), stored(c).backgroundImageBytes.length);
        assertTrue(ca.findViewById(R.id.root_relativelayout).getBackground() instanceof BitmapDrawable);
        menu(ca, R.string.background_image);
        // The same menu item opens options again, now including "Remove background", which clears
        // the stored bytes to null.
        tap("Remove background");
        assertNull(stored(c).backgroundImageBytes);
    }

    @Test
    public void pinAndUnpinConversation() {
        Conversation c = conv("5550001", "Ann");
        ConversationActivity ca = open(c, false);
        menu(ca, R.string.pin);
        // Pinning stores priority 1 and unpinning stores 0, and after each change the menu shows
        // the opposite caption.
        assertEquals(Integer.valueOf(1), stored(c).priority);
        menu(ca, R.string.unpin);
        assertEquals(Integer.valueOf(0), stored(c).priority);
    }

    @Test
    public void muteAndUnmuteNotifications() {
        Conversation c = conv("5550001", "Ann");
        ConversationActivity ca = open(c, false);
        menu(ca, R.string.mute_notifications);
        // Muting and unmuting only switch the conversation's doNotShowNotifications flag.
        assertTrue(stored(c).doNotShowNotifications);
        menu(ca, R.string.show_notifications);
        assertFalse(stored(c).doNotShowNotifications);
    }

    @Test
    public void ringtoneOfConversationIsChosen() {
        // Registers the Ringtones provider below as the "media" authority so the ringtone list has
        // exactly one entry, "Chime".
        Robolectric.setupContentProvider(Ringtones.class, "media");
        // ShadowMediaPlayer needs info registered for a data source before that source can be set,
        // so the entry's URI gets a 100 ms clip here in case the dialog plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("content://media/internal/audio/media/7")), new ShadowMediaPlayer.MediaInfo(100, 0));
        Conversation c = conv("5550001", "Ann");
        ConversationActivity ca = open(c, false);
        menu(ca, R.string.ringtone);
        tap("Chime");
        byId(R.id.ok_button).performClick();
        TestSupport.idle();
        // The stored value is the provider's base URI followed by the row id 7.
        assertEquals("content://media/internal/audio/media/7", stored(c).messageNotificationRingtone);
    }

    @Test
    public void blockAndUnblockNumber() {
        Conversation c = conv("5550001", "Ann");
        ConversationActivity ca = open(c, false);
        menu(ca, R.string.block);
        // Blocking asks for confirmation; it writes both the blacklist table and the in-memory map
        // that AppState keeps.
        byId(R.id.yes_button).performClick();
        TestSupport.idle();
        ContactInfo ci = new ContactInfo();
        ci.number = "5550001";
        assertEquals(1, BlockedNumberDao.getInstance().queryEntities(ci).size());
        assertTrue(AppState.getBlacklistNumbers().containsKey("5550001"));
        // Unblocking shows no confirmation dialog and removes the number from both the table and
        // the map at once.
        menu(ca, R.string.unblock);
        assertTrue(BlockedNumberDao.getInstance().queryEntities(ci).isEmpty());
        assertFalse(AppState.getBlacklistNumbers().containsKey("5550001"));
    }

    @Test
    public void moveConversationToFolder() {
        Folder f = new Folder();
        f.folderName = "Work";
        f.createdDate = f.lastUpdateDate = new Date();
        // The folder must be stored before the screen opens so it appears in the folder list.
        FolderDao.getInstance().saveAsync(f);
        Conversation c = conv("5550001", "Ann");
        msg(c, "hi", FolderType.INBOX);
        ConversationActivity ca = open(c, false);
        menu(ca, R.string.move_to_folder);
        // The folder the messages are already in is listed with a trailing check mark; choosing it
        // is refused with a toast and moves nothing.
        tap(ca.getString(R.string.top_level) + " \u2713");
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        // The toast's view is a group whose first child is the TextView holding the message.
        assertEquals(ca.getString(R.string.select_folder_first), ((TextView) toast.getChildAt(0)).getText().toString());
        tap("Work");
        // Choosing "Work" moves the conversation's messages into that folder, shown by the
        // folderId of its one message.
        assertEquals(f.folderId, messages(c, false).iterator().next().folderId);
    }

    @Test
    public void createHomeScreenShortcut() {
        Conversation c = conv("5550001", "Ann");
        ConversationActivity ca = open(c, false);
        menu(ca, R.string.create_shortcut);
        // Robolectric's ShortcutManager records pinned shortcuts, so the single pinned entry is
        // the one just created.
        ShortcutInfo s = ca.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Ann", s.getShortLabel().toString());
        assertEquals(Intent.ACTION_RUN, s.getIntent().getAction());
        assertEquals(ConversationActivity.class.getName(), s.getIntent().getComponent().getClassName());
        // The shortcut reopens the same conversation through the "coni" extra, which it carries
        // with ACTION_RUN.
        assertEquals(c.conversationId.longValue(), s.getIntent().getLongExtra("coni", -1));
    }

    @Test
    public void searchInsideConversation() {
        Conversation c = conv("5550001", "Ann");
        msg(c, "lunch at noon :)", FolderType.INBOX);
        msg(c, "ok", FolderType.SENT);
        ConversationActivity ca = open(c, false);
        menu(ca, R.string.search);
        assertTrue(ca.findViewById(R.id.search_area_relativelayout).isShown());
        ((EditText) ca.findViewById(R.id.search_edittext)).setText("Noon :)");
        TestSupport.idle();
        RecyclerView list = (RecyclerView) ca.findViewById(R.id.conversation_listview);
        // The search narrows the list to the one matching message and drops "ok".
        assertEquals(1, list.getAdapter().getItemCount());
        Spanned shown = (Spanned) ((TextView) find(list, "lunch at noon :)")).getText();
        // The match is marked by exactly one background colour span in the shown text.
        assertEquals(1, shown.getSpans(0, shown.length(), BackgroundColorSpan.class).length);
    }

    @Test
    public void deleteConversationToTrashAndCallNumber() {
        Conversation c = conv("5550001", "Ann");
        msg(c, "one", FolderType.INBOX);
        msg(c, "two", FolderType.SENT);
        ConversationActivity ca = open(c, false);
        ca.findViewById(R.id.call_view).performClick();
        // The call button starts an intent whose data is a tel: URI built from the conversation's
        // number.
        assertEquals(Uri.parse("tel:5550001"), shadowOf(ca).getNextStartedActivity().getData());
        menu(ca, R.string.delete_conversation);
        byId(R.id.yes_button).performClick();
        TestSupport.idle();
        // Deleting a conversation moves both of its messages into the trash rather than removing
        // them.
        assertEquals(2, messages(c, true).size());
        assertTrue(ca.isFinishing());
        // The screen then finishes with RESULT_OK so the screen that opened it can react.
        assertEquals(Activity.RESULT_OK, shadowOf(ca).getResultCode());
    }

    @Test
    public void messageActionsCopyTrashRestoreAndDelete() {
        Conversation c = conv("5550001", "Ann");
        msg(c, "keep me", FolderType.INBOX);
        msg(c, "drop me", FolderType.INBOX);
        ConversationActivity ca = open(c, false);
        tap("keep me");
        tap("Copy");
        ClipboardManager cm = (ClipboardManager) ca.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the message text on the primary clip as its first item.
        assertEquals("keep me", cm.getPrimaryClip().getItemAt(0).getText().toString());
        tap("drop me");
        tap("Move to trash");
        // Moving a single message to the trash asks for confirmation first.
        byId(R.id.yes_button).performClick();
        TestSupport.idle();
        assertEquals("drop me", messages(c, true).iterator().next().text);
        // The trashed message leaves the open list, and the screen stays open without starting
        // anything.
        assertNull(find(ca.getWindow().getDecorView(), "drop me"));
        assertNull(shadowOf(ca).getNextStartedActivity());
        ca.finish();
        // A third message is stored and trashed directly, so the trash view opened next holds two
        // messages.
        MessageDao2.getInstance().moveToTrash(msg(c, "gone", FolderType.INBOX));
        // With the trash flag true the screen lists only this conversation's trashed messages,
        // where the actions are Restore and Delete.
        ConversationActivity trash = open(c, true);
        tap("drop me");
        // Restore needs no confirmation, while Delete asks before it removes the message for good.
        tap("Restore");
        tap("gone");
        tap("Delete");
        byId(R.id.yes_button).performClick();
        TestSupport.idle();
        assertTrue(messages(c, true).isEmpty());
        // What remains is "keep me" plus the restored "drop me"; "gone" is removed entirely.
        assertEquals(2, messages(c, false).size());
        assertNull(shadowOf(trash).getNextStartedActivity());
    }

    @Test
    public void selectionToolbarShowsMessageInfo() {
        Conversation c = conv("5550001", "Ann");
        msg(c, "hello", FolderType.INBOX);
        msg(c, "other", FolderType.INBOX);
        ConversationActivity ca = open(c, false);
        View bubble = MainScreenTest.row("hello");
        // A long click starts selection mode rather than opening the message's action list.
        bubble.performLongClick();
        TestSupport.idle();
        // The selected bubble is drawn in a colour different from an unselected one.
        assertNotEquals(TestSupport.shownColor(MainScreenTest.row("other")), TestSupport.shownColor(bubble));
        assertEquals("1", ((TextView) ca.findViewById(R.id.number_of_selected_items_textview)).getText().toString());
        // The info button in the selection toolbar opens a dialog whose text names the sender as
        // "From: 5550001".
        ca.findViewById(R.id.info_view).performClick();
        TestSupport.idle();
        String info = ((TextView) byId(R.id.message_content_textview)).getText().toString();
        assertTrue(info, info.contains("From: 5550001"));
    }

    @Test
    public void attachmentsOpenThroughFileProviderAndGifsAnimate() {
        Conversation c = conv("5550001", "Ann");
        msg(c, "files", FolderType.INBOX, "note.txt", "anim.gif");
        ConversationActivity ca = open(c, false);
        // In a received message a tap on an attachment opens it straight away with ACTION_VIEW,
        // served through the app's FileProvider authority.
        tap("note.txt");
        Intent view = shadowOf(ca).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("th.com.sentsms.messenger.fileprovider", view.getData().getAuthority());
        ViewGroup data = (ViewGroup) byId(R.id.message_data_linearlayout);
        // The GIF attachment is shown as a GifImageView in one of the first two slots of the
        // message's attachment area, since the order of the two files is not fixed here.
        assertTrue(data.getChildAt(0) instanceof GifImageView || data.getChildAt(1) instanceof GifImageView);
    }

    /**
     * Stands in for the media provider: any URI containing "internal" yields one row, anything
     * else an empty cursor.
     */
    public static class Ringtones extends TestSupport.Provider {
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.toString().contains("internal")) {
                // Values go by position, so the projection the app asks for must have at least
                // three columns, read as id, title and base URI.
                Object[] row = new Object[projection.length];
                row[0] = 7;
                row[1] = "Chime";
                row[2] = "content://media/internal/audio/media";
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    // ---- helpers ----

    static final byte[] GIF = android.util.Base64.decode("R0lGODlhAQABAIAAAP8AAP///yH5BAAAAAAALAAAAAABAAEAAAICRAEAOw==", 0);

    /**
     * Saves a conversation and returns it; saveAsync is expected to fill in conversationId before
     * returning, since callers use it at once.
     */
    static Conversation conv(String number, String name) {
        Conversation c = new Conversation();
        c.phoneNumber = number;
        c.contactName = name;
        MessageDao.getInstance().saveAsync(c);
        return c;
    }

    /**
     * Stores one read, successfully delivered SMS of the given folder type in the conversation and
     * returns it.
     */
    static Message2 msg(Conversation c, String text, FolderType type, String... files) {
        Message2 m = new Message2();
        m.conversationId = c.conversationId;
        // Takes whatever phoneNumberWithoutFormattingCharacters the saved conversation holds,
        // because conv itself sets only phoneNumber.
        m.phoneNumber = c.phoneNumberWithoutFormattingCharacters;
        m.contactName = c.contactName;
        m.text = text;
        m.type = type.value();
        m.status = DeliveryState.SUCCESS.getLabel();
        m.serviceType = MessageType.SMS.value();
        m.read = true;
        m.date = new Date();
        m.lastUpdateDate = m.date;
        for (String f : files) {
            Attachment a = new Attachment();
            a.fileName = f;
            // Non-GIF attachments hold the bytes of their own file name, so "note.txt" is 8 bytes
            // long.
            a.fileBytes = f.endsWith("gif") ? GIF : f.getBytes();
            m.attachments.add(a);
        }
        MessageDao2.getInstance().saveAsync(m);
        return m;
    }

    static ConversationActivity open(Conversation c, boolean trash) {
        // "coni" carries the conversation id and "dltd" chooses between the live messages and the
        // trash.
        Intent i = new Intent().putExtra("coni", c.conversationId.longValue()).putExtra("dltd", trash);
        ConversationActivity a = Robolectric.buildActivity(ConversationActivity.class, i).setup().get();
        // The activity loads its messages in the background, so the queue is drained before the
        // screen is returned for checks.
        TestSupport.drain();
        return a;
    }

    static void menu(Activity a, int caption) {
        // Opens the screen's own menu, then taps the item whose text is the given string resource.
        a.findViewById(R.id.menu_view).performClick();
        TestSupport.idle();
        tap(a.getString(caption));
    }

    static void tap(String text) {
        View v = null;
        // Searches only roots that are shown, and the first root with a match wins, so a dialog or
        // popup is searched alongside the activity window.
        for (View r : roots()) {
            if (v == null && r.isShown()) {
                v = find(r, text);
            }
        }
        // Fails with the searched text as the message when no shown view displays it.
        assertNotNull(text, v);
        // Text views inside a row often have no listener of their own, so the loop climbs to the
        // first ancestor that has one, which is assumed to exist.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        TestSupport.idle();
    }
}
