/*
 * Drives the outgoing SMS flow under Robolectric, from composing and sending through sent results,
 * retry, resend, sms: links, SIM choice and drafts. Each test writes conversations and messages
 * straight through MessageDao and MessageDao2 and builds ConversationActivity or
 * SendingFailedActivity around them. It then clicks the UI and reads what reached the radio from
 * ShadowSmsManager. A radio answer is simulated by firing the captured sent PendingIntent with a
 * result code. The test then checks the stored row, the adapter item and any started activity.
 * setUp must run first because every helper uses the Application it returns, and the last-sent
 * records are cleared on both sides of each test so that null checks see only that test's sends.
 */
package th.com.sentsms.messenger;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ConversationAdapter;
import app.cache.MessageDao;
import app.cache.MessageDao2;
import app.contact.Conversation;
import app.contact.Message2;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;
import app.util.AppUtils;
import co.caldeto.messenger.SentMessageReceiver;
import co.caldeto.messenger.activity.ConversationActivity;
import co.caldeto.messenger.activity.SendMessageActivity;
import co.caldeto.messenger.activity.SendingFailedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.com.sentsms.messenger.TestSupport.toast;

/** Outgoing SMS: send, sent result, failed/retry, resend, sms: link, SIM, draft. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingSmsTest {

    /**
     * Kept in formatted form on the conversation, while destination addresses and stored message
     * numbers are compared against its normalized form.
     */
    static final String NUMBER = "+15550123";
    Application app;

    @Before
    public void setUp() {
        app = TestSupport.setUp();
        // Runs before the last-sent records are cleared and before any activity is built.
        TestSupport.addSmsService();
        // Starting from an empty record is what lets later assertNull checks prove that nothing
        // was sent.
        sms().clearLastSentTextMessageParams();
        sms().clearLastSentMultipartTextMessageParams();
    }

    @After
    public void tearDown() {
        sms().clearLastSentTextMessageParams();
        sms().clearLastSentMultipartTextMessageParams();
        // Subscription 2 has its own manager and its own record, separate from the default one.
        // The dual-SIM test expects it to start empty.
        shadowOf(SmsManager.getSmsManagerForSubscriptionId(2)).clearLastSentTextMessageParams();
    }

    long newConversation(String number) {
        return newConversation(number, false);
    }

    /**
     * Saves a conversation holding both the formatted and the normalized number. The id is read
     * from the object after saveAsync and is the key for every later query, intent extra and
     * stored message.
     */
    long newConversation(String number, boolean locked) {
        Conversation c = new Conversation();
        c.locked = locked;
        c.phoneNumber = number;
        c.phoneNumberWithoutFormattingCharacters = AppUtils.normalizePhoneNumber(number);
        MessageDao.getInstance().saveAsync(c);
        return c.conversationId;
    }

    /**
     * Puts a sent SMS row in the store without the UI, in any DeliveryState. That gives the tests
     * pending or failed messages to answer, retry or resend. The number is always the normalized
     * NUMBER, whatever conversation is passed.
     */
    long storeSent(long conversationId, String text, DeliveryState state) {
        Message2 m = new Message2();
        m.conversationId = conversationId;
        m.phoneNumber = AppUtils.normalizePhoneNumber(NUMBER);
        m.text = text;
        m.type = FolderType.SENT.value();
        m.status = state.getLabel();
        m.serviceType = MessageType.SMS.value();
        m.read = true;
        m.date = new Date();
        MessageDao2.getInstance().saveAsync(m);
        return m.messageId;
    }

    /**
     * Copied into an ArrayList so that tests can index with get(0). The order is whatever
     * queryMessages returns.
     */
    static List<Message2> stored(long conversationId, FolderType type) {
        ContactSearch cs = new ContactSearch();
        cs.conversationId = conversationId;
        cs.type = type;
        return new ArrayList<Message2>(MessageDao2.getInstance().queryMessages(cs));
    }

    /**
     * Reads the row back from the store rather than from the adapter, so status checks see what
     * was persisted. If the id no longer exists, iterator().next() throws NoSuchElementException.
     */
    static Message2 message(long id) {
        ContactSearch cs = new ContactSearch();
        cs.messageId = id;
        return MessageDao2.getInstance().queryMessages(cs).iterator().next();
    }

    /**
     * The "coni" extra selects the conversation. After setup, the main looper is idled for 100 ms
     * and the list is laid out so the adapter binds its rows. Pending TestSupport work is then
     * drained. The controller is returned so that a caller can drive the rest of the lifecycle, as
     * the draft test does.
     */
    ActivityController<ConversationActivity> open(long conversationId) {
        Intent i = new Intent(app, ConversationActivity.class).putExtra("coni", conversationId);
        ActivityController<ConversationActivity> c = Robolectric.buildActivity(ConversationActivity.class, i).setup();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list(c.get());
        TestSupport.drain();
        return c;
    }

    static RecyclerView list(Activity a) {
        // A RecyclerView creates child views only during layout, so getChildAt returns null until
        // this measure and layout pass has run.
        return layout((RecyclerView) a.findViewById(R.id.conversation_listview));
    }

    static RecyclerView layout(RecyclerView rv) {
        // Exact 1080 by 1800 specs give the list a fixed size, tall enough for the few bubbles
        // these tests create.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        return rv;
    }

    static ConversationAdapter bubbles(Activity a) {
        return (ConversationAdapter) list(a).getAdapter();
    }

    static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.message_edittext)).setText(text);
        a.findViewById(R.id.send_view).performClick();
        // Idling lets the asynchronous store write and the adapter update finish before the caller
        // asserts.
        TestSupport.idle();
    }

    static ShadowSmsManager sms() {
        // Tracks only the default manager. The dual-SIM test checks that it stays empty when the
        // other SIM is chosen.
        return shadowOf(SmsManager.getDefault());
    }

    /** The phone answers the sent PendingIntent with a result code. */
    void answer(PendingIntent sent, int resultCode) throws Exception {
        // The receiver sees resultCode through getResultCode, just as it would after a real radio
        // answer. The null Intent adds no fill-in extras.
        sent.send(app, resultCode, null);
        TestSupport.idle();
    }

    @Test
    public void sendSmsFromConversationStoresItPendingAndShowsBubble() {
        long conv = newConversation(NUMBER);
        ConversationActivity a = open(conv).get();

        send(a, "Hello there");

        // A short text goes out as a single-part message, so the single-part record holds it
        // rather than the multipart one.
        ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
        assertEquals("Hello there", p.getText());
        // The destination is the normalized number, not the formatted one saved on the
        // conversation.
        assertEquals(AppUtils.normalizePhoneNumber(NUMBER), p.getDestinationAddress());
        assertNotNull(p.getSentIntent());
        Message2 m = stored(conv, FolderType.SENT).get(0);
        assertEquals("Hello there", m.text);
        assertEquals(DeliveryState.PENDING.getLabel(), m.status);
        assertEquals(MessageType.SMS.value(), m.serviceType);
        assertEquals(1, bubbles(a).getItemCount());
        assertEquals(m.messageId, bubbles(a).getItem(0).messageId);
        View bubble = list(a).getChildAt(0);
        assertEquals("Hello there", ((TextView) bubble.findViewById(R.id.message_textview)).getText().toString());
        // A pending bubble shows its status icon.
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.status_imageview).getVisibility());
        // The input box is emptied once the message has been handed to the radio.
        assertEquals("", ((EditText) a.findViewById(R.id.message_edittext)).getText().toString());
    }

    @Test
    public void sendSmsInALockedConversation() {
        long conv = newConversation(NUMBER, true);
        // Being locked does not stop the conversation from sending or storing.
        send(open(conv).get(), "quiet words");
        assertEquals("quiet words", sms().getLastSentTextMessageParams().getText());
        assertEquals(1, stored(conv, FolderType.SENT).size());
    }

    @Test
    public void sentResultTurnsMessageSuccessOrFailedInStoreAndOpenConversation() throws Exception {
        long conv = newConversation(NUMBER);
        ConversationActivity a = open(conv).get();
        send(a, "first");
        // Each send is captured with its own sent intent, so the two answers below can be tied to
        // "first" and "second" separately.
        PendingIntent firstSent = sms().getLastSentTextMessageParams().getSentIntent();
        send(a, "second");
        PendingIntent secondSent = sms().getLastSentTextMessageParams().getSentIntent();

        answer(firstSent, Activity.RESULT_OK);
        answer(secondSent, SmsManager.RESULT_ERROR_RADIO_OFF);

        List<Message2> sent = stored(conv, FolderType.SENT);
        // Adapter items follow send order, so item 0 is "first" and item 1 is "second"; their
        // statuses are checked in the store and in the adapter.
        assertEquals(DeliveryState.SUCCESS.getLabel(), message(bubbles(a).getItem(0).messageId).status);
        assertEquals(DeliveryState.FAILED.getLabel(), message(bubbles(a).getItem(1).messageId).status);
        assertEquals(DeliveryState.SUCCESS.getLabel(), bubbles(a).getItem(0).status);
        assertEquals(DeliveryState.FAILED.getLabel(), bubbles(a).getItem(1).status);
        assertEquals(2, sent.size());
        // A failed send also vibrates the phone and opens SendingFailedActivity, which gets the
        // message id under "mi" and the result code under "ecod".
        assertEquals(999, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        Intent failed = shadowOf(app).getNextStartedActivity();
        assertEquals(SendingFailedActivity.class.getName(), failed.getComponent().getClassName());
        assertEquals((long) bubbles(a).getItem(1).messageId, failed.getLongExtra("mi", -1));
        assertEquals(SmsManager.RESULT_ERROR_RADIO_OFF, failed.getIntExtra("ecod", -1));
    }

    @Test
    public void sendSmsSplitsLongTextAndRefusesEmptyText() {
        long conv = newConversation(NUMBER);
        ConversationActivity a = open(conv).get();
        // Builds 200 copies of 'a', too long for a single part.
        String longText = new String(new char[200]).replace('\0', 'a');

        send(a, longText);
        send(a, "");

        // The long text went through the multipart call and was split into two parts whose
        // concatenation is the original.
        ShadowSmsManager.TextMultipartParams p = sms().getLastSentMultipartTextMessageParams();
        assertEquals(2, p.getParts().size());
        assertEquals(longText, p.getParts().get(0) + p.getParts().get(1));
        // Only one sent intent covers both parts, so a single answer decides the status of the
        // whole message.
        assertEquals(1, p.getSentIntents().size());
        // Null because the long text went multipart and the empty text was never sent at all.
        assertNull(sms().getLastSentTextMessageParams());
        // An empty send shows the message_required toast and stores nothing, which leaves one
        // stored row.
        assertEquals(app.getString(R.string.message_required), toast());
        List<Message2> sent = stored(conv, FolderType.SENT);
        assertEquals(1, sent.size());
        assertEquals(longText, sent.get(0).text);
    }

    @Test
    public void sentResultCodesMapToFailedOrLeaveTheMessageAlone() throws Exception {
        long conv = newConversation(NUMBER);
        int[] errors = { SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_NULL_PDU, SmsManager.RESULT_ERROR_NO_SERVICE,
                SmsManager.RESULT_ERROR_LIMIT_EXCEEDED, SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED,
                SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED, SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE,
                SmsManager.RESULT_RIL_NETWORK_REJECT };
        // Each failure code gets a fresh pending message. Its answer should mark that message
        // FAILED and start SendingFailedActivity carrying the same code.
        for (int code : errors) {
            long id = storeSent(conv, "code " + code, DeliveryState.PENDING);
            answer(sentIntent(id), code);
            assertEquals("code " + code, DeliveryState.FAILED.getLabel(), message(id).status);
            Intent failed = shadowOf(app).getNextStartedActivity();
            assertEquals(SendingFailedActivity.class.getName(), failed.getComponent().getClassName());
            assertEquals(code, failed.getIntExtra("ecod", -1));
        }
        // RESULT_ERROR_NONE is zero; that answer leaves the message pending and opens no screen.
        long none = storeSent(conv, "no error", DeliveryState.PENDING);
        answer(sentIntent(none), SmsManager.RESULT_ERROR_NONE);
        assertEquals(DeliveryState.PENDING.getLabel(), message(none).status);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Builds the same kind of broadcast the receiver listens for: its action is the receiver's
     * class name and it carries the "mi" extra. Using the message id as the request code gives
     * each message its own PendingIntent, so flags of 0 do not hand back an earlier one carrying
     * another id.
     */
    PendingIntent sentIntent(long messageId) {
        Intent i = new Intent(SentMessageReceiver.class.getName()).putExtra("mi", messageId);
        return PendingIntent.getBroadcast(app, (int) messageId, i, 0);
    }

    @Test
    public void incomingBroadcastWithResultZeroAppendsToOpenConversationAndLeavesStatesAlone() {
        long conv = newConversation(NUMBER);
        long pending = storeSent(conv, "waiting", DeliveryState.PENDING);
        ConversationActivity a = open(conv).get();
        Message2 in = new Message2();
        in.conversationId = conv;
        in.phoneNumber = AppUtils.normalizePhoneNumber(NUMBER);
        in.text = "reply";
        in.type = FolderType.INBOX.value();
        in.status = DeliveryState.SUCCESS.getLabel();
        in.serviceType = MessageType.SMS.value();
        in.date = new Date();
        MessageDao2.getInstance().saveAsync(in);

        // A plain sendBroadcast reaches the receiver with result code zero. With "amtc" set, the
        // received message is appended to the open conversation and no status changes.
        app.sendBroadcast(new Intent(SentMessageReceiver.class.getName()).putExtra("mi", in.messageId).putExtra("amtc", true));
        TestSupport.idle();

        assertEquals(2, bubbles(a).getItemCount());
        assertEquals("reply", bubbles(a).getItem(1).text);
        assertEquals(DeliveryState.SUCCESS.getLabel(), message(in.messageId).status);
        // The older pending message is left untouched by a broadcast naming a different id.
        assertEquals(DeliveryState.PENDING.getLabel(), message(pending).status);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendingFailedScreenRetriesTheMessage() throws Exception {
        long conv = newConversation(NUMBER);
        long id = storeSent(conv, "try again", DeliveryState.FAILED);
        Intent i = new Intent(app, SendingFailedActivity.class).putExtra("mi", id).putExtra("ecod", SmsManager.RESULT_ERROR_RADIO_OFF);
        SendingFailedActivity a = Robolectric.buildActivity(SendingFailedActivity.class, i).setup().get();
        // The explanation is formatted with the conversation's number as saved, not its normalized
        // form.
        assertEquals(app.getString(R.string.sending_failed_radio_off_message, NUMBER), ((TextView) a.findViewById(R.id.message_textview)).getText().toString());

        a.findViewById(R.id.retry_button).performClick();

        ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
        assertEquals("try again", p.getText());
        assertEquals(AppUtils.normalizePhoneNumber(NUMBER), p.getDestinationAddress());
        assertTrue(a.isFinishing());
        // Answering the retry's new sent intent updates the original row, so the retry kept the
        // same message id.
        answer(p.getSentIntent(), Activity.RESULT_OK);
        assertEquals(DeliveryState.SUCCESS.getLabel(), message(id).status);
    }

    // With no SIM in the phone (no active subscription list), a message sent on a SIM is not retried.
    @Test
    public void retryOfMessageFromSimWithNoSimInPhoneSendsNothing() {
        // A null list means no active subscription.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(null);
        Message2 m = message(storeSent(newConversation(NUMBER), "from sim one", DeliveryState.FAILED));
        // Binding the message to a SIM serial that no active subscription has is what makes the
        // retry send nothing.
        m.simSerialNumber = "8901001";
        MessageDao2.getInstance().updateAsync(m);
        Intent i = new Intent(app, SendingFailedActivity.class).putExtra("mi", m.messageId).putExtra("ecod", SmsManager.RESULT_ERROR_NO_SERVICE);
        SendingFailedActivity a = Robolectric.buildActivity(SendingFailedActivity.class, i).setup().get();

        a.findViewById(R.id.retry_button).performClick();

        assertNull(sms().getLastSentTextMessageParams());
        assertTrue(a.isFinishing());
        // The screen still closes, and the message stays FAILED.
        assertEquals(DeliveryState.FAILED.getLabel(), message(m.messageId).status);
    }

    @Test
    public void sendingFailedScreenClosesWhenTheMessageIsGone() {
        long conv = newConversation(NUMBER);
        long id = storeSent(conv, "deleted since", DeliveryState.FAILED);
        // The message is moved to trash and then deleted, so its id no longer resolves.
        // SendingFailedActivity then finishes during setup.
        MessageDao2.getInstance().moveConversationToTrash(conv);
        MessageDao2.getInstance().deleteTrashedMessages(conv);
        Intent i = new Intent(app, SendingFailedActivity.class).putExtra("mi", id).putExtra("ecod", SmsManager.RESULT_ERROR_NO_SERVICE);
        assertTrue(Robolectric.buildActivity(SendingFailedActivity.class, i).setup().get().isFinishing());
    }

    @Test
    public void resendFailedMessageFromBubbleMenu() {
        long conv = newConversation(NUMBER);
        long id = storeSent(conv, "again please", DeliveryState.FAILED);
        ConversationActivity a = open(conv).get();

        // Clicking a failed bubble opens a dialog of actions, with Resend listed first.
        list(a).getChildAt(0).findViewById(R.id.message_container_linearlayout).performClick();
        RecyclerView actions = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.items_dialog_listview);
        // The dialog's list has to be laid out before its rows exist.
        layout(actions);
        assertEquals(app.getString(R.string.resend), ((TextView) actions.getChildAt(0).findViewById(R.id.dialog_item_textview)).getText().toString());
        actions.getChildAt(0).performClick();
        // Resending asks for a yes/no confirmation first.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        TestSupport.idle();

        assertEquals("again please", sms().getLastSentTextMessageParams().getText());
        assertEquals(AppUtils.normalizePhoneNumber(NUMBER), sms().getLastSentTextMessageParams().getDestinationAddress());
        // Resend puts the same row back to PENDING, both in the store and in the adapter.
        assertEquals(DeliveryState.PENDING.getLabel(), message(id).status);
        assertEquals(DeliveryState.PENDING.getLabel(), bubbles(a).getItem(0).status);
    }

    @Test
    public void resendFailedMessageFromSelectionToolbar() {
        long conv = newConversation(NUMBER);
        long id = storeSent(conv, "toolbar resend", DeliveryState.FAILED);
        ConversationActivity a = open(conv).get();

        // A long click starts selection mode, and the toolbar then offers resend for a failed
        // message.
        list(a).getChildAt(0).findViewById(R.id.message_container_linearlayout).performLongClick();
        View resend = a.findViewById(R.id.resend_view);
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        TestSupport.idle();

        assertEquals("toolbar resend", sms().getLastSentTextMessageParams().getText());
        assertEquals(DeliveryState.PENDING.getLabel(), message(id).status);
    }

    @Test
    public void composeFromSmsLinkOpensConversationWithBody() {
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550199?body=See%20you"));
        // The manifest routes a SENDTO smsto: link to SendMessageActivity.
        assertEquals(SendMessageActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity s = Robolectric.buildActivity(SendMessageActivity.class, link).setup().get();
        // SendMessageActivity does not compose itself. It creates or finds a conversation for the
        // number and forwards to ConversationActivity with its "coni".
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        long coni = next.getLongExtra("coni", -1);
        ContactQuery q = new ContactQuery();
        q.conversationId = coni;
        assertEquals("+15550199", MessageDao.getInstance().queryEntities(q).iterator().next().phoneNumber);

        ConversationActivity a = Robolectric.buildActivity(ConversationActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The link's body arrives decoded and prefilled in the input box.
        assertEquals("See you", ((EditText) a.findViewById(R.id.message_edittext)).getText().toString());

        Activity again = Robolectric.buildActivity(SendMessageActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+15550199"))).setup().get();
        // A second link to the same number reuses the same conversation. The default of -2 can
        // never match a real id.
        assertEquals(coni, shadowOf(again).getNextStartedActivity().getLongExtra("coni", -2));

        // a percent sign, encoded in the link, is decoded once
        Activity percent = Robolectric.buildActivity(SendMessageActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+15550199?body=100%25%20sure"))).setup().get();
        assertEquals("100% sure", shadowOf(percent).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chooseSimOnDualSimPhoneSendsOnIt() {
        ShadowSubscriptionManager subs = shadowOf(app.getSystemService(SubscriptionManager.class));
        // Two active subscriptions, ids 1 and 2, sit in slots 0 and 1, with 1 as the default SMS
        // subscription. Both SIMs are marked ready so that the change-SIM control is shown.
        subs.setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setIccId("8901001").buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setIccId("8901002").buildSubscriptionInfo());
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(1, TelephonyManager.SIM_STATE_READY);
        // The record for subscription 2 is watched separately from the default manager's.
        ShadowSmsManager sim2 = shadowOf(SmsManager.getSmsManagerForSubscriptionId(2));
        sim2.clearLastSentTextMessageParams();
        long conv = newConversation(NUMBER);
        ConversationActivity a = open(conv).get();

        View changeSim = a.findViewById(R.id.change_sim_view);
        assertEquals(View.VISIBLE, changeSim.getVisibility());
        // One click moves sending from the default subscription to the other one.
        changeSim.performClick();
        send(a, "via sim two");

        assertEquals("via sim two", sim2.getLastSentTextMessageParams().getText());
        assertNull(sms().getLastSentTextMessageParams());
        // The stored row records the ICC id of the subscription that was used.
        assertEquals("8901002", stored(conv, FolderType.SENT).get(0).simSerialNumber);
    }

    @Test
    public void draftSavedOnLeavingAndRestoredOnReturn() {
        long conv = newConversation(NUMBER);
        ActivityController<ConversationActivity> c = open(conv);
        ((EditText) c.get().findViewById(R.id.message_edittext)).setText("half written");

        // Leaving with unsent text saves it as a draft and finishes with RESULT_OK.
        c.get().onBackPressed();
        TestSupport.idle();

        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        List<Message2> drafts = stored(conv, FolderType.DRAFT);
        assertEquals(1, drafts.size());
        assertEquals("half written", drafts.get(0).text);
        // The first activity is destroyed before reopening, so only the new one reads the draft.
        c.pause().stop().destroy();

        ConversationActivity back = open(conv).get();
        EditText input = (EditText) back.findViewById(R.id.message_edittext);
        assertEquals("half written", input.getText().toString());
        // The draft refills the input box but is not shown as a bubble.
        assertEquals(0, bubbles(back).getItemCount());
        // Leaving with an empty box removes the draft; this is checked right after back, with no
        // idling in between.
        input.setText("");
        back.onBackPressed();
        assertTrue(stored(conv, FolderType.DRAFT).isEmpty());
    }
}
