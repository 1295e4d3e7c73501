/*
 * Drives the start flow, the permissions screen, the first-run import and the main conversation
 * list through real views under Robolectric. Each test seeds conversations, messages and folders
 * through the DAOs, or seeds phone rows through the Phone provider, then starts MainActivity. It
 * acts by tapping or long-pressing whatever visible view shows a given text and checks the stored
 * entities, started intents, preferences and list rows that result. State shared between tests
 * lives in static fields: the message counter, the Phone rows map, AppState and the default shared
 * preferences. Setup resets the counter and prepares AppState before each test. Helpers run the
 * main looper after each action, so posted work has finished before any assertion reads the
 * screen.
 */
package th.com.sentsms.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.FolderDao;
import app.cache.MessageDao;
import app.cache.MessageDao2;
import app.contact.Conversation;
import app.contact.Folder;
import app.contact.Message2;
import app.contact.MmsMessage;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.contact.model.MergeRecord;
import app.cache.SettingsStore;
import app.dialog.ColorSchemeDialog3;
import app.model.ColorPreset;
import app.model.SortOrder;
import app.model.ThemeMode;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;
import app.settings.AppState;
import app.util.MessengerUtils;
import co.caldeto.messenger.activity.ConversationActivity;
import co.caldeto.messenger.activity.MainActivity;
import co.caldeto.messenger.activity.PermissionsScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static th.com.sentsms.messenger.TestSupport.byId;
import static th.com.sentsms.messenger.TestSupport.find;
import static th.com.sentsms.messenger.TestSupport.messages;
import static th.com.sentsms.messenger.TestSupport.roots;
import static th.com.sentsms.messenger.TestSupport.stored;
import static th.com.sentsms.messenger.TestSupport.toast;

/** The start, the permissions screen, the first run and the main conversation list. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Counts the messages made by msg() in the current test and spaces their dates one minute
     * apart, so later messages are always newer. It is static so the static helpers can share it,
     * and setUp zeroes it so dates repeat the same way in every test.
     */
    static int count;

    @Before
    public void setUp() {
        // Without this reset, the date offsets would keep growing across tests and order-sensitive
        // tests such as the sort test would depend on which tests ran first.
        count = 0;
        AppState.setAppContext(RuntimeEnvironment.getApplication());
        TestSupport.setUp();
    }

    /**
     * With one unread message from Ann, the list holds exactly one row showing both the contact
     * name and the message text. The default-app banner stays hidden in this setup; the banner
     * test below makes another package the default to show it.
     */
    @Test
    public void launchShowsConversationList() {
        msg(conv("5550001", "Ann"), "hello there", false, null);
        MainActivity main = start();
        RecyclerView list = main.findViewById(R.id.messages_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(find(list, "Ann"));
        assertNotNull(find(list, "hello there"));
        assertEquals(View.GONE, main.findViewById(R.id.set_as_default_messaging_app_layout).getVisibility());
    }

    /**
     * Walks the whole permission flow from a denied READ_SMS through becoming the default SMS app
     * to returning to the target activity.
     */
    @Test
    public void permissionsScreenMakesAppDefaultThenStartsTarget() {
        Application app = RuntimeEnvironment.getApplication();
        // Denying READ_SMS is what sends MainActivity to the permissions screen instead of showing
        // the list.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        // With another package as the default SMS app, the screen first asks to become the default
        // before it asks for permissions.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
        // The dmpps flag is cleared here and asserted true at the end, so the test proves the
        // completed flow sets it.
        prefs().edit().putBoolean("dmpps", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsScreenActivity.class.getName(), next.getComponent().getClassName());
        // The acls extra carries the class name of the activity to start once the flow completes.
        // MainActivity also finishes itself rather than staying under the permissions screen.
        assertEquals(MainActivity.class.getName(), next.getStringExtra("acls"));
        assertTrue(main.isFinishing());
        PermissionsScreenActivity screen = Robolectric.buildActivity(PermissionsScreenActivity.class, next).setup().get();
        screen.findViewById(R.id.continue_button).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.intent.getAction());
        // The request code is asserted exactly, and the banner test expects the same value, so
        // both paths share one result handler.
        assertEquals(634634634, ask.requestCode);
        // A cancelled result while the app is still not the default leads to no permission request
        // at all.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // Only after the app really is the default does an OK result go on to request permissions.
        // This line is needed before the OK result for the request to be made.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(shadowOf(screen).getLastRequestedPermission().requestedPermissions.length > 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // The permission result is fed in by hand, with grant result 0, which is Android's
        // PERMISSION_GRANTED. The shadow does not deliver it on its own.
        screen.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_SMS}, new int[] {0});
        Intent target = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertTrue(prefs().getBoolean("dmpps", false));
        // Completing the flow leaves ads enabled in AppState.
        assertFalse(AppState.getAdsDisabled());
    }

    /**
     * When the first import has not run, granting the permission must finish the import before the
     * target activity starts.
     */
    @Test
    public void grantOnPermissionsScreenRunsFirstImportBeforeTarget() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        // A false smfas flag marks the first import as not yet done, and that is what makes the
        // grant start it.
        prefs().edit().putBoolean("smfas", false).commit();
        Intent i = new Intent(app, PermissionsScreenActivity.class).putExtra("acls", MainActivity.class.getName());
        PermissionsScreenActivity screen = Robolectric.buildActivity(PermissionsScreenActivity.class, i).setup().get();
        screen.findViewById(R.id.continue_button).performClick();
        // Clears anything started by the continue click, so the null check below sees only what
        // the grant itself started.
        shadowOf(screen).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        screen.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_SMS}, new int[] {0});
        // Nothing is started immediately, because the target waits for the import.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // drain runs the pending background and main-thread work. Afterwards the import flag is
        // set and only then is MainActivity started.
        TestSupport.drain();
        assertTrue(prefs().getBoolean("smfas", false));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Seeds the phone's SMS, MMS and contacts providers, then checks that the first start imports
     * them into conversations and stored messages.
     */
    @Test
    public void firstRunImportsPhoneMessagesAndContacts() throws Exception {
        prefs().edit().putBoolean("smfas", false).commit();
        Phone.rows.clear();
        Phone.rows.put("content://sms", new Object[][] {
                {"address", "5550001", "body", "hi from Ann", "type", 1, "read", 0, "date", 1000L},
                {"address", "5550002", "body", "sent to Bob", "type", 2, "read", 1, "date", 2000L}});
        // The MMS row's _id of 5 must match the 5 in the addr URI below, because the import looks
        // up that message's address under that id.
        Phone.rows.put("content://mms", new Object[][] {{"_id", 5L, "msg_box", 1, "read", 1, "date", 3L}});
        Phone.rows.put("content://mms/5/addr", new Object[][] {{"address", "5550003"}});
        Phone.rows.put("content://mms/part", new Object[][] {{"_id", 9L, "ct", "text/plain", "text", "mms hello"}});
        // The contact row gives the number 5550001 the name Ann, so the imported conversation
        // shows "Ann" instead of the number.
        Phone.rows.put("content://com.android.contacts/data/phones", new Object[][] {
                {"contact_id", 7L, "data1", "5550001", "version", 1, "display_name", "Ann"}});
        // Registering Phone under the sms, mms and contacts authorities routes the import's
        // content queries to the static rows map.
        Robolectric.setupContentProvider(Phone.class, "sms");
        Robolectric.setupContentProvider(Phone.class, "mms");
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        // The focus changes mimic the window gaining focus after start and then losing it to the
        // progress dialog, in that order.
        ctl.windowFocusChanged(true);
        // the progress dialog takes the focus while the import runs
        ctl.windowFocusChanged(false);
        // The import runs off the main thread, so the loop polls the flag up to 100 times at 50
        // ms, which gives at most 5 seconds, and then drains the remaining work.
        for (int i = 0; i < 100 && !prefs().getBoolean("smfas", false); i++) {
            Thread.sleep(50);
        }
        TestSupport.drain();
        assertTrue(prefs().getBoolean("smfas", false));
        RecyclerView list = ctl.get().findViewById(R.id.messages_recyclerview);
        // The three rows are Ann's SMS, 5550002 shown as a bare number because no contact matches
        // it, and the MMS from 5550003 with its text part "mms hello".
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(find(list, "Ann"));
        assertNotNull(find(list, "hi from Ann"));
        assertNotNull(find(list, "5550002"));
        assertNotNull(find(list, "mms hello"));
        ContactSearch s = new ContactSearch();
        // Searching by the SENT type finds exactly the one row stored with type 2, so the phone's
        // type column decides which folder type each message gets.
        s.type = FolderType.SENT;
        Message2 sent = MessageDao2.getInstance().queryMessages(s).iterator().next();
        assertEquals("sent to Bob", sent.text);
        assertEquals(1, MessageDao2.getInstance().queryMessages(s).size());
    }

    // One number written two ways on the phone becomes one conversation.
    @Test
    public void firstRunImportPutsOneNumberWrittenTwoWaysInOneConversation() {
        // The rows map is static, so rows from the previous test are cleared before this test
        // seeds its own.
        Phone.rows.clear();
        Phone.rows.put("content://sms", new Object[][] {
                {"address", "555-0001", "body", "first", "type", 1, "read", 1, "date", 1000L},
                {"address", "5550001", "body", "second", "type", 1, "read", 1, "date", 2000L}});
        Robolectric.setupContentProvider(Phone.class, "sms");
        Robolectric.setupContentProvider(Phone.class, "mms");
        // The import is called directly, with no activity, so only its grouping of numbers is
        // under test.
        MessengerUtils.importSystemMessages();
        Collection<Conversation> all = MessageDao.getInstance().queryEntities(new ContactQuery());
        assertEquals(1, all.size());
        // Both messages, from "555-0001" and from "5550001", land in the single conversation.
        assertEquals(2, messages(all.iterator().next(), false).size());
    }

    /**
     * A first start with the csds flag false shows the color dialog. The choice made there is
     * saved, and MainActivity restarts.
     */
    @Test
    public void firstRunColorAndNightModeChoiceIsSaved() {
        prefs().edit().putBoolean("csds", false).commit();
        MainActivity main = start();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ColorSchemeDialog3);
        ((CompoundButton) d.findViewById(R.id.night_mode_switchbutton)).setChecked(true);
        // Takes the third swatch in the first table row, which the assertion below matches to
        // ColorPreset.values()[2].
        ViewGroup row = (ViewGroup) ((ViewGroup) d.findViewById(R.id.color_schemes_tablelayout)).getChildAt(0);
        row.getChildAt(2).performClick();
        d.findViewById(R.id.ok_button).performClick();
        idle();
        // resetInstance makes the settings read come from what was stored rather than from a
        // cached instance.
        MmsMessage settings = SettingsStore.resetInstance().queryEntities(null).iterator().next();
        assertEquals(ThemeMode.DARK.value(), settings.themeMode);
        assertEquals(ColorPreset.values()[2].value(), settings.colorScheme);
        assertTrue(prefs().getBoolean("csds", false));
        // Applying the choice finishes this MainActivity and starts a new one.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // AppState is static, so the theme is set back here to keep the dark mode and color from
        // leaking into later tests.
        AppState.setThemeColor(ColorPreset.SKY_BLUE);
        AppState.setThemeMode(ThemeMode.LIGHT);
    }

    /**
     * Tapping a conversation opens ConversationActivity with its id in the coni extra and marks
     * its message read. Opening a folder switches the title and the list to that folder's
     * contents.
     */
    @Test
    public void openConversationOrFolder() {
        Conversation c = conv("5550001", "Ann");
        msg(c, "hello there", false, null);
        Folder f = folder("Work");
        msg(conv("5550002", "Bob"), "in folder", true, f);
        MainActivity main = start();
        tap("Ann");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(c.conversationId.longValue(), open.getLongExtra("coni", -1));
        assertTrue(messages(c, false).iterator().next().read);
        menu(main, R.string.folders);
        tap("Work");
        // The title shows the folder name, and the list holds only the one message filed in that
        // folder.
        assertEquals("Work", ((TextView) main.findViewById(R.id.title_textview)).getText().toString());
        RecyclerView list = main.findViewById(R.id.messages_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(find(list, "in folder"));
    }

    /**
     * The query "meet" matches Bob's message text and leaves one row. The query "555-0001",
     * written with a hyphen, still finds Ann, whose number is stored as "5550001", and excludes
     * Bob.
     */
    @Test
    public void searchFiltersConversations() {
        msg(conv("5550001", "Ann"), "lunch today?", true, null);
        msg(conv("5550002", "Bob"), "meeting moved", true, null);
        MainActivity main = start();
        main.findViewById(R.id.search_view).performClick();
        EditText search = main.findViewById(R.id.search_edittext);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("meet");
        idle();
        RecyclerView list = main.findViewById(R.id.messages_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(find(list, "Bob"));
        search.setText("555-0001");
        idle();
        assertNotNull(find(list, "Ann"));
        assertNull(find(list, "Bob"));
    }

    /**
     * Ann's message is made first, so its date is older. The default order shows the newest first,
     * Bob then Ann. Choosing DATE_ASCENDING reverses the order and stores the choice under the so
     * preference.
     */
    @Test
    public void sortFolderView() {
        Folder f = folder("Work");
        msg(conv("5550001", "Ann"), "older", true, f);
        msg(conv("5550002", "Bob"), "newer", true, f);
        MainActivity main = start();
        menu(main, R.string.folders);
        tap("Work");
        assertEquals(Arrays.asList("Bob", "Ann"), names(main));
        main.findViewById(R.id.sort_view).performClick();
        idle();
        tap(SortOrder.DATE_ASCENDING.toString());
        assertEquals(Arrays.asList("Ann", "Bob"), names(main));
        assertEquals(SortOrder.DATE_ASCENDING.value(), prefs().getString("so", null));
    }

    @Test
    public void createRenameAndOpenFolders() {
        MainActivity main = start();
        menu(main, R.string.folders);
        assertEquals(main.getString(R.string.folders), ((TextView) main.findViewById(R.id.title_textview)).getText().toString());
        // With no folders yet, opening the folders view asks for confirmation first, and yes leads
        // to the folder-name dialog.
        clickId(R.id.yes_button);
        ((EditText) byId(R.id.folder_name_edittext)).setText("Work");
        clickId(R.id.ok_button);
        main.findViewById(R.id.new_folder_view).performClick();
        idle();
        ((EditText) byId(R.id.folder_name_edittext)).setText("Home");
        clickId(R.id.ok_button);
        RecyclerView list = main.findViewById(R.id.messages_recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        longPress("Home");
        main.findViewById(R.id.rename_view).performClick();
        idle();
        ((EditText) byId(R.id.folder_name_edittext)).setText("work");
        clickId(R.id.ok_button);
        // "work" is rejected because it differs from the existing "Work" only in case, and the
        // toast text shows the rejection.
        assertEquals(main.getString(R.string.another_folder_exist_with_same_name), toast());
        ((EditText) byId(R.id.folder_name_edittext)).setText("Family");
        clickId(R.id.ok_button);
        assertNotNull(find(list, "Family"));
        longPress("Family");
        // Moving Family into Work removes it from the top-level list.
        main.findViewById(R.id.move_to_folder_view).performClick();
        idle();
        tap("Work");
        assertNull(find(list, "Family"));
        longPress("Work");
        main.findViewById(R.id.delete_view).performClick();
        clickId(R.id.yes_button);
        // Deleting Work empties the list, and both Work and the Family folder inside it are then
        // found among the deleted folders.
        assertEquals(0, list.getAdapter().getItemCount());
        MergeRecord trashed = new MergeRecord();
        trashed.deleted = true;
        assertEquals(2, FolderDao.getInstance().queryEntities(trashed).size());
    }

    /**
     * Goes through each action on a single long-pressed conversation and checks both the stored
     * entity and the screen after each one.
     */
    @Test
    public void selectionActionsOnConversation() {
        Conversation c = conv("5550001", "Ann");
        msg(c, "hello there", false, null);
        msg(conv("5550002", "Bob"), "newer", true, null);
        MainActivity main = start();
        assertEquals(Arrays.asList("Bob", "Ann"), names(main));
        longPress("Ann");
        // The selected row is drawn in a different color from the unselected one.
        assertNotEquals(TestSupport.shownColor(row("Bob")), TestSupport.shownColor(row("Ann")));
        assertEquals("1", ((TextView) main.findViewById(R.id.number_of_selected_items_textview)).getText().toString());
        // The mark-as-read action is offered because Ann's message is unread.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mark_as_read_view).getVisibility());
        main.findViewById(R.id.pin_view).performClick();
        idle();
        // Pinning gives the conversation a positive priority and moves Ann above the newer Bob.
        assertTrue(stored(c).priority > 0);
        assertEquals(Arrays.asList("Ann", "Bob"), names(main));
        longPress("Ann");
        main.findViewById(R.id.unpin_view).performClick();
        idle();
        assertEquals(Integer.valueOf(0), stored(c).priority);
        longPress("Ann");
        main.findViewById(R.id.mute_notifications_view).performClick();
        assertTrue(stored(c).doNotShowNotifications);
        longPress("Ann");
        main.findViewById(R.id.show_notifications_view).performClick();
        assertFalse(stored(c).doNotShowNotifications);
        longPress("Ann");
        main.findViewById(R.id.block_view).performClick();
        clickId(R.id.yes_button);
        // Blocking stores Ann's number in the AppState blacklist, keyed by the number.
        assertTrue(AppState.getBlacklistNumbers().containsKey("5550001"));
        longPress("Ann");
        main.findViewById(R.id.unblock_view).performClick();
        assertFalse(AppState.getBlacklistNumbers().containsKey("5550001"));
        longPress("Ann");
        main.findViewById(R.id.mark_as_read_view).performClick();
        assertTrue(messages(c, false).iterator().next().read);
        // Marking as read also ends the selection, so the selected-items count is hidden again.
        assertEquals(View.GONE, main.findViewById(R.id.number_of_selected_items_textview).getVisibility());
        longPress("Ann");
        main.findViewById(R.id.call_view).performClick();
        // The call action starts an intent whose data is a tel: URI built from the stored number.
        assertEquals("tel:5550001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    /**
     * The background color picked from the second swatch is stored on the conversation. Moving to
     * a folder sets the message's folderId. Deleting from inside the folder moves the message to
     * the trash and removes the row.
     */
    @Test
    public void selectionMovesColorsAndTrashesConversation() {
        Conversation c = conv("5550001", "Ann");
        msg(c, "hello there", true, null);
        Folder f = folder("Work");
        MainActivity main = start();
        longPress("Ann");
        main.findViewById(R.id.background_color_view).performClick();
        idle();
        ViewGroup row = (ViewGroup) ((ViewGroup) byId(R.id.color_schemes_tablelayout)).getChildAt(0);
        // The second swatch in the first row maps to ColorPreset.values()[1].
        row.getChildAt(1).performClick();
        clickId(R.id.ok_button);
        assertEquals(ColorPreset.values()[1].value(), stored(c).color);
        longPress("Ann");
        main.findViewById(R.id.move_to_folder_view).performClick();
        idle();
        tap("Work");
        assertEquals(f.folderId, messages(c, false).iterator().next().folderId);
        // Opens the folders view and then the Work folder, because the conversation now lives
        // there.
        main.findViewById(R.id.menu_view).performClick();
        idle();
        tap(main.getString(R.string.folders));
        tap("Work");
        longPress("Ann");
        main.findViewById(R.id.delete_view).performClick();
        clickId(R.id.yes_button);
        assertTrue(messages(c, false).isEmpty());
        // The message disappears from the normal query but remains when messages is called with
        // true, so deleting moved it to the trash rather than erasing it.
        assertEquals(1, messages(c, true).size());
        assertNull(find(main.findViewById(R.id.messages_recyclerview), "Ann"));
    }

    /**
     * Mark all as read through the menu sets read on every conversation's message and hides every
     * unread indicator.
     */
    @Test
    public void markAllAsRead() {
        Conversation a = conv("5550001", "Ann"), b = conv("5550002", "Bob");
        msg(a, "one", false, null);
        msg(b, "two", false, null);
        MainActivity main = start();
        menu(main, R.string.mark_all_as_read);
        assertTrue(messages(a, false).iterator().next().read);
        assertTrue(messages(b, false).iterator().next().read);
        RecyclerView list = main.findViewById(R.id.messages_recyclerview);
        // Only the row views currently attached to the list are checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertNotEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.unread_indicator_textview).getVisibility());
        }
    }

    /**
     * With another package as the default SMS app, the banner is visible. Tapping it asks to
     * become the default with the same request code as the permissions screen. An OK result hides
     * the banner.
     */
    @Test
    public void defaultAppBannerAsksToBecomeDefault() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
        MainActivity main = start();
        View banner = main.findViewById(R.id.set_as_default_messaging_app_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.intent.getAction());
        assertEquals(634634634, ask.requestCode);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** Plays the phone's SMS, MMS and contacts providers: rows per URI prefix as name/value pairs. */
    public static class Phone extends TestSupport.Provider {
        /**
         * Rows are keyed by the full URI string the app queries. The map is static, so it is
         * shared across tests until a test clears it.
         */
        static final Map<String, Object[][]> rows = new HashMap<String, Object[][]>();

        /**
         * Selection, arguments and sort order are ignored, so every row stored for the exact URI
         * is returned in stored order.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns come from the projection, so callers must pass one.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[][] data = rows.get(uri.toString());
            // A URI with no stored rows yields an empty cursor rather than null.
            for (int r = 0; data != null && r < data.length; r++) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Each row is a flat list of name and value pairs, walked two at a time. A
                    // projected column that the row does not name stays null. For example,
                    // projecting body and date on Ann's SMS row gives "hi from Ann" and 1000L.
                    for (int k = 0; k < data[r].length; k += 2) {
                        if (projection[i].equals(data[r][k])) {
                            values[i] = data[r][k + 1];
                        }
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    // ---- helpers ----

    static MainActivity start() {
        // After setup, the main looper is run so the list is loaded before the test looks at it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static SharedPreferences prefs() {
        // The preferences read and written by tests are the application's default shared
        // preferences, where keys such as smfas and dmpps live.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // Runs main-looper tasks that are due within the next 100 ms, which covers work posted by
        // clicks and text changes.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Opens the overflow menu, then taps the item whose caption is the given string resource.
     */
    static void menu(Activity a, int caption) {
        a.findViewById(R.id.menu_view).performClick();
        idle();
        tap(a.getString(caption));
    }

    /**
     * Reads the names in on-screen order from the attached row views, so only rows that are laid
     * out are returned.
     */
    static List<String> names(Activity a) {
        RecyclerView list = a.findViewById(R.id.messages_recyclerview);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_or_address_textview)).getText().toString());
        }
        return names;
    }

    static void clickId(int id) {
        byId(id).performClick();
        idle();
    }

    static void longPress(String text) {
        // The row is resolved before the press, so the long press reaches the view that handles
        // selection and not the text inside it.
        row(text).performLongClick();
        idle();
    }

    /**
     * Climbs from the view showing the text to the nearest long-clickable ancestor, which is the
     * list row.
     */
    static View row(String text) {
        View v = shown(text);
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * Sets the formatted and the unformatted number to the same string, so search and matching by
     * number both see it.
     */
    static Conversation conv(String number, String name) {
        Conversation c = new Conversation();
        c.phoneNumber = number;
        c.phoneNumberWithoutFormattingCharacters = number;
        c.contactName = name;
        MessageDao.getInstance().saveAsync(c);
        return c;
    }

    /**
     * Makes a successful inbound SMS in the given conversation and, when f is not null, files it
     * in that folder.
     */
    static Message2 msg(Conversation c, String text, boolean read, Folder f) {
        Message2 m = new Message2();
        m.conversationId = c.conversationId;
        m.phoneNumber = c.phoneNumberWithoutFormattingCharacters;
        m.contactName = c.contactName;
        m.text = text;
        m.type = FolderType.INBOX.value();
        m.status = DeliveryState.SUCCESS.getLabel();
        m.serviceType = MessageType.SMS.value();
        m.read = read;
        m.folderId = f == null ? null : f.folderId;
        // The count starts at 0, so the first message is dated 10 minutes before now and each
        // later one is a minute newer: the third is 8 minutes back.
        m.date = m.lastUpdateDate = new Date(System.currentTimeMillis() - 600000L + 60000L * count++);
        MessageDao2.getInstance().saveAsync(m);
        return m;
    }

    static Folder folder(String name) {
        Folder f = new Folder();
        f.folderName = name;
        // The created and last-updated dates are set to the same moment.
        f.createdDate = f.lastUpdateDate = new Date();
        FolderDao.getInstance().saveAsync(f);
        return f;
    }

    /**
     * Searches only the window roots that are shown and keeps the first match. If nothing matches,
     * the test fails with the text as its message.
     */
    static View shown(String text) {
        View v = null;
        for (View r : roots()) {
            v = v == null && r.isShown() ? find(r, text) : v;
        }
        assertNotNull(text, v);
        return v;
    }

    /**
     * Climbs from the matched view to the nearest ancestor with a click listener, clicks it, then
     * runs the looper so the result is on screen.
     */
    static void tap(String text) {
        View v = shown(text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }
}
