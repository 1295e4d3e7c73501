/*
 * Follows an SMS from arrival to answer: each test builds PDUs, delivers them as an SMS_DELIVER
 * broadcast to the app's receiver, and then checks the stored messages and conversations, the
 * notifications Robolectric's NotificationManager recorded, and any activity started. Notification
 * actions are found by the action of their PendingIntent's intent and fired the way the system
 * would, including a RemoteInput fill-in for replies. Blocking, boot, contact lookup and multipart
 * joining are covered by separate tests that rest on the same deliver and query helpers.
 * Notification 345767 is the one the tests expect for received messages, 3456346 the one for
 * blocked messages.
 */
package th.com.sentsms.messenger;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.RemoteInput;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.BlockedMessageCache;
import app.cache.BlockedNumberDao;
import app.cache.MessageDao;
import app.cache.MessageDao2;
import app.contact.BlacklistEntry;
import app.contact.BlockedMessage;
import app.contact.Conversation;
import app.contact.Message2;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;
import app.settings.AppState;
import app.util.MessengerUtils;
import co.caldeto.messenger.BootReceiver;
import co.caldeto.messenger.activity.CarrierMessageActivity;
import co.caldeto.messenger.activity.ConversationActivity;
import co.caldeto.messenger.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.com.sentsms.messenger.TestSupport.pdu;

/** Incoming SMS: an SMS arrives from the radio, is stored or blocked, notified, opened, read and answered. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {

    /**
     * A local-format number; the blocking test shows that the entry "+66812345678" also matches
     * it.
     */
    private static final String SENDER = "0812345678";
    private Application app;
    /**
     * Shadow of the app's NotificationManager, through which the tests read the notifications
     * posted under their ids.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        AppState.setAppContext(org.robolectric.RuntimeEnvironment.getApplication());
        app = TestSupport.setUp();
        notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    /**
     * Sends the PDUs as one SMS_DELIVER broadcast in 3gpp format, then idles so that storing and
     * notifying finish before any check.
     */
    private void deliver(byte[]... pdus) {
        Intent intent = new Intent("android.provider.Telephony.SMS_DELIVER");
        intent.putExtra("pdus", (Object[]) pdus);
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        TestSupport.idle();
    }

    private void deliver(String from, String text) {
        // A single, non-flash, one-part SMS; only the multipart test passes other values for the
        // last three arguments.
        deliver(pdu(from, text, false, 0, 1, 1));
    }

    private static List<Message2> messages() {
        // An empty search matches every stored message in every conversation.
        return new ArrayList<Message2>(MessageDao2.getInstance().queryMessages(new ContactSearch()));
    }

    private static Collection<Conversation> conversations() {
        return MessageDao.getInstance().queryEntities(new ContactQuery());
    }

    private static void block(String number) {
        BlacklistEntry entry = new BlacklistEntry();
        entry.phoneNumber = number;
        entry.createdDate = new Date();
        entry.modifiedDate = new Date();
        BlockedNumberDao.getInstance().saveAsync(entry);
    }

    /**
     * Walks the view tree depth first and reports whether any TextView's text contains the given
     * string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the notification action whose PendingIntent wraps an intent with the given action, and
     * fails the test when none matches.
     */
    private Notification.Action action(Notification n, String action) {
        for (Notification.Action a : n.actions) {
            if (action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) {
                return a;
            }
        }
        throw new AssertionError("no action " + action);
    }

    // ---- the jobs ----

    @Test
    public void bootOpensDatabaseAndLoadsSettingsAndBlacklist() {
        block("0899999999");
        // Clears the state that boot is expected to restore, so the assertions below can only pass
        // if the boot broadcast reloads it.
        AppState.setPremiumUnlocked(false);
        AppState.setConfigStore(null);
        // The explicit package makes the broadcast reach only this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        TestSupport.idle();

        assertTrue(AppState.getPremiumUnlocked());
        assertNotNull(AppState.getConfigStore());
        assertNotNull(AppState.getThemeColor());
        assertTrue(AppState.getBlacklistNumbers().containsKey("0899999999"));
    }

    @Test
    public void receiveSmsStoresItInInboxAndNotifies() {
        deliver(SENDER, "Hello there");

        List<Message2> stored = messages();
        assertEquals(1, stored.size());
        Message2 m = stored.get(0);
        assertEquals("Hello there", m.text);
        assertEquals(FolderType.INBOX.value(), m.type);
        assertEquals(DeliveryState.SUCCESS.getLabel(), m.status);
        assertEquals(MessageType.SMS.value(), m.serviceType);
        // A newly received message is stored unread.
        assertFalse(m.read);
        Conversation c = conversations().iterator().next();
        assertEquals(SENDER, c.phoneNumberWithoutFormattingCharacters);
        assertEquals(c.conversationId.longValue(), m.conversationId);
        // The notification's custom content view is inflated into a throwaway FrameLayout so its
        // texts can be searched.
        View shown = notifications.getNotification(345767).contentView.apply(app, new FrameLayout(app));
        assertTrue(shows(shown, SENDER) && shows(shown, "Hello there"));

        deliver(SENDER, "Second one");
        // A second message from the same sender joins the existing conversation instead of
        // creating another.
        assertEquals(1, conversations().size());
        assertEquals(2, messages().size());
    }

    @Test
    public void newMessageRefreshesTheMainList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.messages_recyclerview);
        int before = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        deliver(SENDER, "Fresh news");
        // A RecyclerView creates its child views only during layout, so the list is measured and
        // laid out before its rows are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        assertEquals(before + 1, list.getAdapter().getItemCount());
        assertTrue(shows(list, "Fresh news"));
        // While the main screen is shown no message notification is posted; a 999 ms vibration is
        // expected instead.
        assertNull(notifications.getNotification(345767));
        assertEquals(999, shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).getMilliseconds());
        controller.pause().stop().destroy();
    }

    @Test
    public void openConversationFromNotificationMarksItRead() {
        deliver(SENDER, "Tap me");
        Notification n = notifications.getNotification(345767);
        View content = n.contentView.apply(app, new FrameLayout(app));
        // The tap target is a view inside the notification's content view, which then starts the
        // conversation.
        content.findViewById(R.id.root_layout).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries the notification id under "notid" so the opened screen can cancel
        // that notification.
        assertEquals(345767, open.getIntExtra("notid", -1));

        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        TestSupport.drain();

        // Opening the conversation cancels the notification and marks the message read.
        assertNull(notifications.getNotification(345767));
        assertTrue(messages().get(0).read);
        assertTrue(shows(controller.get().findViewById(R.id.conversation_listview), "Tap me"));
        controller.pause().stop().destroy();
    }

    @Test
    public void newMessageAppearsInOpenConversation() {
        deliver(SENDER, "First");
        Conversation c = conversations().iterator().next();
        Intent open = new Intent(app, ConversationActivity.class).putExtra("coni", c.conversationId.longValue());
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        TestSupport.drain();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.conversation_listview);
        assertEquals(1, list.getAdapter().getItemCount());
        ((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();

        deliver(SENDER, "Second");

        // The open conversation's list grows to two, and nothing is notified while it is shown.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNull(notifications.getNotification(345767));
        controller.pause().stop().destroy();
    }

    @Test
    public void markAsReadFromNotification() throws Exception {
        deliver(SENDER, "Read me later");
        Notification n = notifications.getNotification(345767);

        // Fires the "mmara" action as the system would.
        action(n, "mmara").actionIntent.send();
        TestSupport.idle();
        // The main looper is moved on by 400 ms so that work the action posts with a delay has
        // run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));

        assertTrue(messages().get(0).read);
        assertNull(notifications.getNotification(345767));
    }

    private void replyFromNotification(String text) throws Exception {
        Notification.Action reply = action(notifications.getNotification(345767), "rpla");
        // The reply action collects its text under the result key "rtxt".
        assertEquals("rtxt", reply.getRemoteInputs()[0].getResultKey());
        Intent fillIn = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("rtxt", text);
        // Puts the text into a fill-in intent the same way the system does when the user types a
        // reply.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("rtxt").build()}, fillIn, results);

        // Sends the reply PendingIntent with the fill-in, so the receiver reads the text from the
        // RemoteInput results.
        reply.actionIntent.send(app, 0, fillIn);
        TestSupport.idle();
    }

    @Test
    public void replyFromNotificationSendsSms() throws Exception {
        // Registered before delivery, so the reply can go out through SmsManager.
        TestSupport.addSmsService();
        deliver(SENDER, "Are you there?");
        replyFromNotification("Yes I am");

        ShadowSmsManager.TextSmsParams sent = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(SENDER, sent.getDestinationAddress());
        assertEquals("Yes I am", sent.getText());
        Message2 out = null;
        // The last message of type SENT is taken as the stored reply.
        for (Message2 m : messages()) {
            if (FolderType.SENT.value().equals(m.type)) {
                out = m;
            }
        }
        assertEquals("Yes I am", out.text);
        assertEquals(MessageType.SMS.value(), out.serviceType);
        // The received message and the reply make two, and answering also marks the received one
        // read.
        assertEquals(2, messages().size());
        for (Message2 m : messages()) {
            assertTrue(m.read);
        }
    }

    @Test
    public void replyFromNotificationInALockedConversationIsStoredAndSent() throws Exception {
        TestSupport.addSmsService();
        Conversation c = new Conversation();
        // The conversation exists and is locked before the SMS arrives, and the reply still goes
        // out and is stored.
        c.locked = true;
        c.phoneNumber = SENDER;
        MessageDao.getInstance().saveAsync(c);
        deliver(SENDER, "Are you there?");
        replyFromNotification("Quietly yes");

        assertEquals("Quietly yes", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(2, messages().size());
    }

    @Test
    public void flashSmsOpensCarrierMessageAndSaveStoresIt() {
        // A flash SMS is not stored on arrival; it is shown in CarrierMessageActivity instead.
        deliver(pdu(SENDER, "Flash!", true, 0, 1, 1));

        assertTrue(messages().isEmpty());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(CarrierMessageActivity.class.getName(), shown.getComponent().getClassName());
        // The activity is started from a receiver, which has no activity task, so
        // FLAG_ACTIVITY_NEW_TASK must be set.
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        CarrierMessageActivity activity = Robolectric.buildActivity(CarrierMessageActivity.class, shown).setup().get();
        assertTrue(shows(activity.getWindow().getDecorView(), "Flash!"));

        // Save stores the flash message as a read inbox message and closes the screen.
        activity.findViewById(R.id.save_button).performClick();

        Message2 m = messages().get(0);
        assertEquals("Flash!", m.text);
        assertEquals(FolderType.INBOX.value(), m.type);
        assertTrue(m.read);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blockedSenderGoesToBlockedLogAndNotifies() {
        block("+66812345678");
        deliver("+66812345678", "Buy now");
        // SENDER is the local form of the number blocked in the line above, so this message is
        // blocked as well.
        deliver(SENDER, "Buy more");

        assertTrue(messages().isEmpty());
        Collection<BlockedMessage> log = BlockedMessageCache.getInstance().queryEntities(null);
        assertEquals(2, log.size());
        Notification n = notifications.getNotification(3456346);
        // The blocked-message notification's title counts the messages blocked today, here 2, and
        // no message notification is posted.
        assertEquals(app.getString(R.string.messages_blocked_today, 2), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notifications.getNotification(345767));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void blockedTodayCountStartsAgainOnANewDay() {
        // Stores yesterday's start (today's start minus 86400000 ms, one day) under "dfwnobmac"
        // with a count of 7 under "nobmft"; a block today restarts the count at 1 instead of
        // reaching 8.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("dfwnobmac", MessengerUtils.getTodayStart().getTime() - 86400000L).putInt("nobmft", 7).commit();
        block(SENDER);
        deliver(SENDER, "Buy now");

        assertEquals(app.getString(R.string.messages_blocked_today, 1),
                notifications.getNotification(3456346).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void markingEveryGroupedMessageReadClearsTheSummary() throws Exception {
        deliver(SENDER, "One");
        deliver("0899999999", "Two");
        // With two senders each one gets a notification of its own, 345768 and 345769, while
        // 345767 stays posted beside them.
        Notification first = notifications.getNotification(345768);
        Notification second = notifications.getNotification(345769);

        action(first, "mmara").actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertNull(notifications.getNotification(345768));
        // Marking only the first as read leaves 345767 in place, and it goes only once the second
        // is read as well.
        assertNotNull(notifications.getNotification(345767));

        action(second, "mmara").actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertNull(notifications.getNotification(345767));
        for (Message2 m : messages()) {
            assertTrue(m.read);
        }
    }

    @Test
    public void smsFromAContactOpensAConversationUnderTheContactsName() {
        // Registers the Contacts provider below under the contacts authority, so the number lookup
        // during delivery finds Ann Lee.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        deliver(SENDER, "Hi, it's Ann");

        Conversation c = conversations().iterator().next();
        assertEquals("Ann Lee", c.contactName);
        // The conversation takes the contact's name and formatted number, while its normalized
        // number stays the sender's.
        assertEquals("081-234-5678", c.phoneNumber);
        assertEquals(SENDER, c.phoneNumberWithoutFormattingCharacters);
        assertTrue(shows(notifications.getNotification(345767).contentView.apply(app, new FrameLayout(app)), "Ann Lee"));
    }

    /** The phone's contacts: one contact, Ann Lee, whose number is the sender's. */
    public static class Contacts extends TestSupport.Provider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns this one contact, whatever the URI or selection, with values
            // keyed by column name.
            Map<String, Object> ann = new HashMap<String, Object>();
            ann.put(ContactsContract.PhoneLookup._ID, 42L);
            ann.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 42L);
            ann.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "081-234-5678");
            ann.put(ContactsContract.RawContacts.VERSION, 3);
            ann.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Ann Lee");
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Columns of the projection that have no entry in the map are filled with null.
                row[i] = ann.get(projection[i]);
            }
            cursor.addRow(row);
            return cursor;
        }
    }

    @Test
    public void multiPartSmsIsJoinedIntoOneMessage() {
        // The two PDUs share the value 7 and differ in their last argument, and they are joined in
        // part order into one stored message.
        deliver(pdu(SENDER, "Part one, ", false, 7, 2, 1), pdu(SENDER, "part two.", false, 7, 2, 2));

        assertEquals(1, messages().size());
        assertEquals("Part one, part two.", messages().get(0).text);
    }

    @Test
    public void mutedConversationStoresWithoutNotification() {
        deliver(SENDER, "Loud");
        Conversation c = conversations().iterator().next();
        c.doNotShowNotifications = true;
        // Muting is written straight to the stored conversation, and the first notification is
        // cleared so the null check proves the second posted none.
        MessageDao.getInstance().updateAllColumns(c);
        ((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();

        deliver(SENDER, "Quiet");

        // A muted conversation still stores incoming messages.
        assertEquals(2, messages().size());
        assertNull(notifications.getNotification(345767));
    }
}
