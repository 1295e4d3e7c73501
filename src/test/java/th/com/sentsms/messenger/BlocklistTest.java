/*
 * Robolectric tests that drive BlocklistActivity through its add button, row taps, long presses
 * and toolbar, then check the result in three places: BlockedNumberDao's stored entries,
 * AppState's in-memory blacklist maps and the rows shown. Incoming SMS arrive as an ordered
 * SMS_DELIVER broadcast, so messages from blocked senders end up in BlockedMessageCache instead of
 * the inbox. Static helpers open the screen, lay out a RecyclerView so its rows exist, tap rows of
 * the dialog shown last and confirm yes-dialogs, each idling the main looper afterwards. The
 * nested Contacts provider serves a fixed list of phone rows to the contacts picker.
 */
package th.com.sentsms.messenger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.cache.BlockedMessageCache;
import app.cache.BlockedNumberDao;
import app.cache.MessageDao2;
import app.contact.BlacklistEntry;
import app.contact.BlockedMessage;
import app.contact.Message2;
import app.contact.model.ContactSearch;
import app.contact.model.SyncRecord;
import app.contact.model.ContactInfo;
import app.model.FolderType;
import app.settings.AppState;
import app.mms.push.SmsReceiver;
import app.util.AppUtils;
import app.util.MessengerUtils;

import co.caldeto.messenger.activity.BlocklistActivity;
import co.caldeto.messenger.activity.ContactsActivity;
import co.caldeto.messenger.activity.RecentMessagesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.com.sentsms.messenger.TestSupport.pdu;
import static th.com.sentsms.messenger.TestSupport.toast;

/**
 * The blocklist, driven from BlocklistActivity's tabs, add button, rows and toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class BlocklistTest {

    Application app;

    @Before
    public void setUp() {
        // AppState gets the application context before TestSupport.setUp runs;
        // MessengerUtils.loadBlacklist is then called at the start of every test.
        AppState.setAppContext(RuntimeEnvironment.getApplication());
        app = TestSupport.setUp();
        MessengerUtils.loadBlacklist(null);
    }

    @Test
    public void blockNumbersFromRecentInboxMessages() {
        // One inbox SMS, so the recent-messages picker has exactly one row.
        deliverSms("+15550123", "hello");
        BlocklistActivity blocklist = start(false);
        click(blocklist, R.id.add_view);
        // In the add dialog, option 0 opens RecentMessagesActivity, option 1 opens
        // ContactsActivity and option 2 opens the manual number choices, as the tests below use
        // them.
        pick(0);
        Intent picker = shadowOf(blocklist).getNextStartedActivity();
        assertEquals(RecentMessagesActivity.class.getName(), picker.getComponent().getClassName());

        RecentMessagesActivity recent = Robolectric.buildActivity(RecentMessagesActivity.class, picker).setup().get();
        RecyclerView list = recent.findViewById(R.id.messages_listview);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        click(recent, R.id.ok_view);
        assertEquals(Activity.RESULT_OK, shadowOf(recent).getResultCode());
        // The picker stores the entry itself, before the blocklist receives any result.
        assertEquals("+15550123", only(BlockedNumberDao.getInstance().queryEntities((ContactInfo) null)).phoneNumber);

        // Delivering the result is what makes the stored entry appear as a row in the blocklist.
        shadowOf(blocklist).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals("+15550123", text(row(blocklistList(blocklist), 0), R.id.phone_number_textview));
        assertTrue(AppState.getBlacklistNumbers().containsKey(AppUtils.normalizePhoneNumber("+15550123")));
    }

    @Test
    public void blockNumbersFromContacts() {
        // Registers the Contacts class below as the contacts authority; the first row has a
        // formatted number and the second a plain one.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.rows = Arrays.asList(new Object[] {7L, "+1 555 0177", 3, "Ann"}, new Object[] {8L, "+15550188", 1, "Bob"});
        BlocklistActivity blocklist = start(false);
        click(blocklist, R.id.add_view);
        pick(1);
        Intent picker = shadowOf(blocklist).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());

        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, picker).setup().get();
        RecyclerView list = contacts.findViewById(R.id.contacts_listview);
        View ann = row(list, 0);
        assertEquals("Ann", text(ann, R.id.contact_name_textview));
        ann.performClick();
        click(contacts, R.id.ok_view);
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        BlacklistEntry entry = only(BlockedNumberDao.getInstance().queryEntities((ContactInfo) null));
        assertEquals("Ann", entry.name);
        assertEquals("+1 555 0177", entry.phoneNumber);
        // The stored number keeps its formatting, while AppState is keyed by the normalized form;
        // "+1 555 0177" and "+15550177" must normalize to the same key for this check to pass.
        assertTrue(AppState.getBlacklistNumbers().containsKey(AppUtils.normalizePhoneNumber("+15550177")));

        shadowOf(blocklist).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals("Ann", text(row(blocklistList(blocklist), 0), R.id.name_textview));
    }

    /** The pickers hand saveAll one entry per checked row; a number checked twice is stored once. */
    @Test
    public void blockingSeveralNumbersStoresARepeatedNumberOnce() {
        List<BlacklistEntry> entries = new ArrayList<>();
        // The first and last numbers are equal, so four entries give three stored rows.
        for (String number : new String[] {"+15550111", "+15550122", "+15550133", "+15550111"}) {
            BlacklistEntry entry = new BlacklistEntry();
            entry.phoneNumber = number;
            entries.add(entry);
        }
        BlockedNumberDao.getInstance().saveAll(entries);
        assertEquals(3, BlockedNumberDao.getInstance().queryEntities((ContactInfo) null).size());
    }

    @Test
    public void blockNumbersThatBeginWithAPrefixBlocksTheirSms() {
        BlocklistActivity blocklist = start(false);
        click(blocklist, R.id.add_view);
        pick(2);
        // Among the manual choices, option 1 is "begins with".
        pick(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edittext)).setText("Spam");
        ((EditText) dialog.findViewById(R.id.number_edittext)).setText("+1 (555)");
        dialog.findViewById(R.id.ok_button).performClick();
        TestSupport.idle();

        assertFalse(dialog.isShowing());
        // From "+1 (555)" the formatting is stripped and the plus escaped, giving the stored
        // pattern "\\+1555.*", while the row shows the plain prefix "+1555".
        assertEquals("\\+1555.*", only(BlockedNumberDao.getInstance().queryEntities((ContactInfo) null)).phoneNumber);
        assertEquals(app.getString(R.string.all_phone_numbers_that_begin_with_number, "+1555"),
                text(row(blocklistList(blocklist), 0), R.id.phone_number_textview));

        // +15550999 begins with +1555, so the SMS is stored as blocked under the entry's name
        // "Spam" and never reaches the inbox.
        deliverSms("+15550999", "buy now");
        BlockedMessage blocked = only(BlockedMessageCache.getInstance().queryEntities((SyncRecord) null));
        assertEquals("buy now", blocked.text);
        assertEquals("Spam", blocked.name);
        assertTrue(inbox().isEmpty());
        // The notification with id 3456346 carries "stlt" set to true, the same extra that
        // start(true) uses to open the log tab.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3456346);
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("stlt", false));
    }

    @Test
    public void editBlockedEntry() {
        // ".*77.*" is the "contains" form: the edit dialog shows only "77", and saving "778"
        // stores ".*778.*" and replaces the old pattern key in AppState.
        block("Shop", ".*77.*");
        BlocklistActivity blocklist = start(false);
        row(blocklistList(blocklist), 0).performClick();
        pick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.number_edittext);
        assertEquals("77", number.getText().toString());
        number.setText("778");
        dialog.findViewById(R.id.ok_button).performClick();
        TestSupport.idle();

        assertEquals(".*778.*", only(BlockedNumberDao.getInstance().queryEntities((ContactInfo) null)).phoneNumber);
        assertTrue(AppState.getBlacklistPatterns().containsKey(".*778.*"));
        assertFalse(AppState.getBlacklistPatterns().containsKey(".*77.*"));
        assertEquals(app.getString(R.string.all_phone_numbers_that_contain_number, "778"),
                text(row(blocklistList(blocklist), 0), R.id.phone_number_textview));

        // the toolbar's edit on a long-pressed row opens the same dialog
        row(blocklistList(blocklist), 0).performLongClick();
        click(blocklist, R.id.edit_view);
        assertEquals("778", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.number_edittext)).getText().toString());
    }

    @Test
    public void unblockCallAndTextBlockedNumbers() {
        block("Ann", "+15550111");
        BlocklistActivity blocklist = start(false);
        RecyclerView list = blocklistList(blocklist);

        assertTrue(AppState.getBlacklistNumbers().containsKey(AppUtils.normalizePhoneNumber("+15550111")));
        // A long press selects the row and shows the toolbar actions, which click() then checks
        // are visible.
        row(list, 0).performLongClick();
        click(blocklist, R.id.call_view);
        // Call and message open tel: and sms: intents carrying the stored number unchanged.
        assertEquals("tel:+15550111", shadowOf(blocklist).getNextStartedActivity().getDataString());
        click(blocklist, R.id.send_message_view);
        assertEquals("sms:+15550111", shadowOf(blocklist).getNextStartedActivity().getDataString());
        click(blocklist, R.id.delete_view);
        confirm();
        assertTrue(BlockedNumberDao.getInstance().queryEntities((ContactInfo) null).isEmpty());
        assertFalse(AppState.getBlacklistNumbers().containsKey(AppUtils.normalizePhoneNumber("+15550111")));
        assertEquals(0, list.getAdapter().getItemCount());

        block("Bob", "+15550222");
        // block() writes to the store and to AppState without going through the screen, so
        // refreshBlacklist is needed before the new row can be tapped.
        blocklist.refreshBlacklist();
        row(list, 0).performClick();
        // In the row-tap menu, option 1 unblocks the number after a confirmation and then shows
        // the number_removed toast.
        pick(1);
        confirm();
        assertTrue(BlockedNumberDao.getInstance().queryEntities((ContactInfo) null).isEmpty());
        assertFalse(AppState.getBlacklistNumbers().containsKey(AppUtils.normalizePhoneNumber("+15550222")));
        assertEquals(app.getString(R.string.number_removed), toast());
    }

    @Test
    public void blockedMessageLog() {
        // Puts one message in the blocked log before the screen opens.
        SmsReceiver.storeBlocked("+15550333", null, "first");
        BlocklistActivity blocklist = start(true);
        ViewPager pager = blocklist.findViewById(R.id.viewpager);
        // start(true) opens the pager on page 1, the log.
        assertEquals(1, pager.getCurrentItem());
        RecyclerView log = blocklist.findViewById(R.id.log_listview);
        View first = row(log, 0);
        assertEquals("+15550333", text(first, R.id.phone_number_textview));

        // In the log row menu, 0 calls, 1 writes a message, 2 deletes and 3 shows the text in a
        // dialog.
        first.performClick();
        pick(3);
        assertEquals("first", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_content_textview)).getText().toString());
        first.performClick();
        pick(0);
        assertEquals("tel:+15550333", shadowOf(blocklist).getNextStartedActivity().getDataString());
        first.performClick();
        pick(1);
        assertEquals("sms:+15550333", shadowOf(blocklist).getNextStartedActivity().getDataString());

        // a message blocked while the log is shown appears at once, and its notification is cleared
        SmsReceiver.storeBlocked("+15550444", null, "second");
        SmsReceiver.notifyBlocked(null, "+15550444");
        TestSupport.idle();
        assertEquals(2, log.getAdapter().getItemCount());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3456346));

        row(log, 1).performClick();
        pick(2);
        // Deleting row 1 of two leaves only "second", so row 1 held "first"; the call check below
        // shows that row 0 is +15550444.
        assertEquals("second", only(BlockedMessageCache.getInstance().queryEntities((SyncRecord) null)).text);
        assertEquals(1, log.getAdapter().getItemCount());

        row(log, 0).performLongClick();
        click(blocklist, R.id.call_view);
        assertEquals("tel:+15550444", shadowOf(blocklist).getNextStartedActivity().getDataString());
        click(blocklist, R.id.delete_view);
        confirm();
        assertTrue(BlockedMessageCache.getInstance().queryEntities((SyncRecord) null).isEmpty());

        SmsReceiver.storeBlocked("+15550555", null, "third");
        // trash_view empties the whole log after confirmation, here only the "third" message.
        click(blocklist, R.id.trash_view);
        confirm();
        assertTrue(BlockedMessageCache.getInstance().queryEntities((SyncRecord) null).isEmpty());
        assertEquals(0, log.getAdapter().getItemCount());

        // a search ends on a swipe to the tab never opened yet, which then lists all its numbers
        block(null, "+15550333");
        block(null, "+15550888");
        click(blocklist, R.id.search_view);
        EditText search = blocklist.findViewById(R.id.search_edittext);
        search.setText("0333");
        pager.setCurrentItem(0);
        TestSupport.idle();
        assertEquals(2, blocklistList(blocklist).getAdapter().getItemCount());
        assertEquals(View.GONE, search.getVisibility());
        assertEquals("", search.getText().toString());
    }

    @Test
    public void numberRulesRefuseShortNumbersAndDuplicates() {
        block(null, "+15550666");
        BlocklistActivity blocklist = start(false);
        // match option (0 exact, 1 begins with, 2 contains), typed number, the refusal shown or null when stored
        Object[][] cases = {{1, "7", R.string.at_least_two_digits_required}, {1, "(1)", R.string.at_least_two_digits_required},
                {0, " ", R.string.phone_number_required}, {0, "+1 555-0666", R.string.number_already_exist_in_blacklist},
                {2, " 5-5 ", null}};
        // "7" and "(1)" have one digit each and are refused for "begins with"; " " is empty once
        // trimmed; "+1 555-0666" equals the stored +15550666 after normalizing; " 5-5 " becomes
        // "55" and is stored as ".*55.*".
        for (Object[] c : cases) {
            click(blocklist, R.id.add_view);
            pick(2);
            pick((Integer) c[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.number_edittext)).setText((String) c[1]);
            dialog.findViewById(R.id.ok_button).performClick();
            TestSupport.idle();
            // The dialog stays open exactly when the input is refused; the typed text names the
            // failing case in the assertion message.
            assertEquals((String) c[1], c[2] != null, dialog.isShowing());
            if (c[2] != null) {
                assertEquals(app.getString((Integer) c[2]), toast());
                // Dismissed so that the next round's getLatestDialog returns a new dialog.
                dialog.dismiss();
            }
        }
        Collection<BlacklistEntry> entries = BlockedNumberDao.getInstance().queryEntities((ContactInfo) null);
        // The +15550666 entry stored first, plus the ".*55.*" entry from the last case.
        assertEquals(2, entries.size());
        assertTrue(AppState.getBlacklistPatterns().containsKey(".*55.*"));
    }

    // ---- helpers

    BlocklistActivity start(boolean logTab) {
        // "stlt" chooses the first tab: true opens the blocked-message log, false the number list.
        Intent intent = new Intent(app, BlocklistActivity.class).putExtra("stlt", logTab);
        BlocklistActivity activity = Robolectric.buildActivity(BlocklistActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    static RecyclerView blocklistList(Activity activity) {
        return activity.findViewById(R.id.blacklist_listview);
    }

    static BlacklistEntry block(String name, String number) {
        BlacklistEntry entry = new BlacklistEntry();
        entry.name = name;
        entry.phoneNumber = number;
        // addBlacklistEntry also puts the entry into AppState's maps, so checks against those maps
        // don't depend on a reload.
        BlockedNumberDao.getInstance().saveAsync(entry);
        MessengerUtils.addBlacklistEntry(entry);
        return entry;
    }

    static Collection<Message2> inbox() {
        ContactSearch search = new ContactSearch();
        search.type = FolderType.INBOX;
        return MessageDao2.getInstance().queryMessages(search);
    }

    static void deliverSms(String from, String text) {
        // One PDU in 3gpp format, sent as an ordered broadcast like a delivered SMS; the idle
        // afterwards lets the receivers finish before the caller checks the stores.
        Intent intent = new Intent("android.provider.Telephony.SMS_DELIVER")
                .putExtra("pdus", new Object[] {pdu(from, text, false, 0, 1, 1)}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        TestSupport.idle();
    }

    static <T> T only(Collection<T> items) {
        // Fails unless there is exactly one item, then returns it.
        assertEquals(1, items.size());
        return items.iterator().next();
    }

    static void click(Activity activity, int id) {
        // Fails if the control is hidden, so clicking a toolbar action also checks that it is
        // offered.
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    static void layout(View view) {
        // An exact 1080 by 1920 layout lets the RecyclerView create holders for its visible
        // positions. row() lays out again before every lookup because the adapter changes between
        // calls.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    static View row(RecyclerView list, int position) {
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Taps a row of the ListDialog shown last. */
    static void pick(int position) {
        // The rows of the ListDialog live in items_dialog_listview; this always acts on the newest
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        row((RecyclerView) dialog.findViewById(R.id.items_dialog_listview), position).performClick();
        TestSupport.idle();
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        TestSupport.idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The phone's contacts: rows of contact id, number, raw contact version and name. */
    public static class Contacts extends TestSupport.Provider {
        /**
         * Static and shared by every query; each row holds contact id, number, raw contact version
         * and name, in the order of the columns list below.
         */
        static List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only Phone.CONTENT_URI gets rows; any other query gets an empty cursor with the
            // requested columns.
            if (!uri.equals(Phone.CONTENT_URI)) {
                return cursor;
            }
            List<String> columns = Arrays.asList(Phone.CONTACT_ID, Phone.NUMBER, ContactsContract.RawContacts.VERSION, Phone.DISPLAY_NAME);
            for (Object[] row : rows) {
                // When selection args are given, a row is kept only if its contact id, as text, is
                // among them; for example, args {"7"} keep only the first row of
                // blockNumbersFromContacts.
                if (args != null && !Arrays.asList(args).contains(String.valueOf(row[0]))) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                // Each requested column is found by name in columns, whose order matches the row
                // arrays, so the values follow the caller's projection order.
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[columns.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }
}
