/*
 * Robolectric tests drive the messenger's MMS paths end to end and check the results in the stored
 * data. For outgoing messages, a ConversationActivity is opened over a saved conversation, files
 * arrive through the attach chooser's result, and the test parses the PDU that the shadow
 * SmsManager received through its content URI. For incoming messages, hand-built PDUs are
 * broadcast as WAP pushes, and each download is answered by writing a composed retrieve-conf into
 * the URI the app gave the shadow and then firing its downloaded intent. Every action is followed
 * by TestSupport.idle or drain before anything is asserted, and assertions read state back through
 * the DAO singletons.
 */
package th.com.sentsms.messenger;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.BlockedMessageCache;
import app.cache.BlockedNumberDao;
import app.cache.DownloadNotificationDao;
import app.cache.MessageDao;
import app.cache.MessageDao2;
import app.cache.NumberRuleDao;
import app.contact.Attachment;
import app.contact.BlacklistEntry;
import app.contact.Conversation;
import app.contact.Conversation2;
import app.contact.Message2;
import app.contact.SentMmsInfo;
import app.contact.model.AccountEntry;
import app.contact.model.ContactFilter;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.contact.model.GroupEntry;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageStatus;
import app.model.MessageType;
import app.model.ReadStatus;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import co.caldeto.messenger.BootReceiver;
import co.caldeto.messenger.activity.ConversationActivity;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotifyRespInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.com.sentsms.messenger.TestSupport.toast;

/** MMS: send, attach, WAP push, download, reports, start-up retry. */
@RunWith(RobolectricTestRunner.class)
public class MmsTest {

    /**
     * The single peer for every test: it is the conversation's number, the sender of pushes and
     * the From of retrieve-conf, so lookups by number and the check on getTo all match it.
     */
    private static final String NUMBER = "+15551234567";
    /**
     * Base64 text that attachPhotoSwitchesToMms decodes with flag 0 into the bytes it writes as
     * photo.png.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
    private Application app;
    /**
     * Shadow of the default SmsManager; it keeps the parameters of the last send and the last
     * download, and the tests read the content URI and the PendingIntents from them.
     */
    private ShadowSmsManager phone;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        phone = shadowOf(SmsManager.getDefault());
        // Both records are cleared so that any getLast call reflects only calls made by the
        // current test.
        phone.clearLastSentMultimediaMessageParams();
        phone.clearLastDownloadedMultimediaMessageParams();
    }

    @Test
    public void sendMmsHandsPduToPhoneAndStoresSentResult() throws Exception {
        ConversationActivity activity = openConversation();
        attach(activity, Uri.fromFile(file("note.txt", "hello file".getBytes("UTF-8"))));
        ((EditText) activity.findViewById(R.id.message_edittext)).setText("see this");
        // The click only queues the send, so the shadow holds no parameters until idle has run the
        // queued work.
        activity.findViewById(R.id.send_view).performClick();
        TestSupport.idle();

        ShadowSmsManager.SendMultimediaMessageParams sent = phone.getLastSentMultimediaMessageParams();
        Uri uri = sent.getContentUri();
        // The PDU reaches the phone through the app's own file provider authority, not as a plain
        // file path.
        assertEquals("co.caldeto.messenger.MmsFileProvider", uri.getAuthority());
        SendReq req = (SendReq) new PduParser(read(uri), true).parse();
        assertEquals(NUMBER, req.getTo()[0].getString());
        // The typed text travels as a part named text.txt, and the attachment is found under its
        // own file name.
        assertEquals("see this", new String(req.getBody().getPartByName("text.txt").getData(), "UTF-8"));
        assertArrayEquals("hello file".getBytes("UTF-8"), req.getBody().getPartByName("note.txt").getData());
        // After sending, the list shows exactly one bubble and the attachment panel is hidden
        // again.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.conversation_listview)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.attachments_relativelayout).getVisibility());

        // Until the sent intent fires, the message stays in SENT as PENDING with the MMS service
        // type.
        Message2 stored = onlyMessage(FolderType.SENT);
        assertEquals(DeliveryState.PENDING.getLabel(), stored.status);
        assertEquals(MessageType.MMS.value(), stored.serviceType);
        assertArrayEquals("hello file".getBytes("UTF-8"), stored.attachments.iterator().next().fileBytes);

        // Builds the response that the platform would return in EXTRA_MMS_DATA; the only thing the
        // assertions rely on is its message id, mid-42.
        Intent result = new Intent().putExtra(SmsManager.EXTRA_MMS_DATA, new Pdu(129).text(0x98, "tx").octet(0x92, 128).text(0x8B, "mid-42").bytes());
        // Firing the captured sent PendingIntent with RESULT_OK stands in for the platform
        // reporting completion.
        sent.getSentIntent().send(app, Activity.RESULT_OK, result);
        TestSupport.idle();
        assertEquals(DeliveryState.SUCCESS.getLabel(), onlyMessage(FolderType.SENT).status);
        // The sent info links mid-42 to the stored message id, and later delivery and read reports
        // are matched through this link; the next assertion shows that the temporary PDU file is
        // deleted once the result is handled.
        assertEquals(stored.messageId.longValue(), sentInfo("mid-42").messageId);
        assertFalse(new File(uri.getPath()).exists());
    }

    // In a locked conversation the MMS is stored and carries its attachment.
    @Test
    public void lockedConversationSendsMmsWithItsAttachment() throws Exception {
        // Only the locked flag differs from the plain send test.
        ConversationActivity activity = openConversation(true);
        attach(activity, Uri.fromFile(file("note.txt", "hello file".getBytes("UTF-8"))));
        activity.findViewById(R.id.send_view).performClick();
        TestSupport.idle();
        SendReq req = (SendReq) new PduParser(read(phone.getLastSentMultimediaMessageParams().getContentUri()), true).parse();
        assertArrayEquals("hello file".getBytes("UTF-8"), req.getBody().getPartByName("note.txt").getData());
        assertEquals(MessageType.MMS.value(), onlyMessage(FolderType.SENT).serviceType);
    }

    // Rules of the PDU: a blank text makes no text part; a file without extension goes as octet-stream.
    @Test
    public void blankTextAndFileWithoutExtensionBuildOneOctetStreamPart() throws Exception {
        ConversationActivity activity = openConversation();
        // The file has a one-byte body and no extension, and the text is whitespace only, which
        // together exercise both rules at once.
        attach(activity, Uri.fromFile(file("README", new byte[] {9})));
        ((EditText) activity.findViewById(R.id.message_edittext)).setText("  ");
        activity.findViewById(R.id.send_view).performClick();
        TestSupport.idle();
        SendReq req = (SendReq) new PduParser(read(phone.getLastSentMultimediaMessageParams().getContentUri()), true).parse();
        // A single part means the whitespace text produced no text.txt part.
        assertEquals(1, req.getBody().getPartsNum());
        assertEquals("application/octet-stream", new String(req.getBody().getPart(0).getContentType()));
    }

    @Test
    public void attachPhotoSwitchesToMms() throws Exception {
        ConversationActivity activity = openConversation();
        File photo = file("photo.png", Base64.decode(PNG, 0));
        // Content URI from the androidx FileProvider under packageName + ".fileprovider", so the
        // attach path is exercised with a content URI instead of a file URI.
        attach(activity, FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", photo));
        assertEquals(app.getString(R.string.switching_to_mms), toast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.attachments_relativelayout).getVisibility());
        assertEquals(1, countAttachments(activity));
    }

    // The attachments' total may reach the settings' maximum MMS size, not pass it.
    @Test
    public void attachmentsBeyondMaximumMmsSizeAreRefused() throws Exception {
        ConversationActivity activity = openConversation();
        // Worked limit: files of max - 1 and 1 bytes total exactly max and are both accepted; a
        // third byte would make max + 1 and is refused.
        int max = AppState.getConfigStore().maxMmsSize;
        attach(activity, Uri.fromFile(file("a.txt", new byte[max - 1])));
        attach(activity, Uri.fromFile(file("b.txt", new byte[1])));
        assertEquals(2, countAttachments(activity));
        attach(activity, Uri.fromFile(file("c.txt", new byte[1])));
        // The size in the toast uses integer division, so a max of 1048576 would read "1024 KB".
        assertEquals(app.getString(R.string.mms_message_exceeds_maximum_size, (max / 1024) + " KB"), toast());
        assertEquals(2, countAttachments(activity));
    }

    @Test
    public void receiveMmsNotificationStoresPendingMessageAndNotifies() throws Exception {
        // One notification-ind from NUMBER whose content location the later download must use.
        pushNotificationInd("http://mmsc.test/m1", "tx-1");
        TestSupport.drain();
        Notification n = notification();
        assertTrue(n.tickerText.toString().endsWith(app.getString(R.string.waiting_to_be_downloaded)));
        Message2 pending = onlyMessage(FolderType.INBOX);
        assertEquals(DeliveryState.PENDING.getLabel(), pending.status);
        assertEquals(MessageType.MMS.value(), pending.serviceType);
        // Queried by conversation id, the pending message's conversation resolves to NUMBER, which
        // shows a conversation was created or found for the sender.
        ContactQuery cq = new ContactQuery();
        cq.conversationId = pending.conversationId;
        assertEquals(NUMBER, MessageDao.getInstance().queryEntities(cq).iterator().next().phoneNumber);
        // The download row ties the content location to the pending message id; this is what later
        // lets the download update that message rather than add a new one.
        Conversation2 row = DownloadNotificationDao.getInstance().queryEntities(new AccountEntry()).iterator().next();
        assertEquals("http://mmsc.test/m1", row.contentLocation);
        assertEquals(pending.messageId.longValue(), row.messageId);
    }

    // A repeated notification (same content location) and one from a blocked sender add no download.
    @Test
    public void repeatedOrBlockedNotificationAddsNoDownload() throws Exception {
        pushNotificationInd("http://mmsc.test/m1", "tx-1");
        TestSupport.drain();
        // Same location and transaction id as the first push, so the count below shows duplicates
        // are detected.
        pushNotificationInd("http://mmsc.test/m1", "tx-1");
        TestSupport.drain();
        BlacklistEntry blocked = new BlacklistEntry();
        blocked.phoneNumber = "+15550000000";
        // Both the raw and the normalized number are set, and reloadBlacklist runs after the save
        // so the entry applies before the next push.
        blocked.phoneNumberWithoutFormattingCharacters = AppUtils.normalizePhoneNumber(blocked.phoneNumber);
        BlockedNumberDao.getInstance().saveAsync(blocked);
        MessengerUtils.reloadBlacklist();
        // Same header layout as pushNotificationInd, but from the blocked number with its own
        // transaction id and location.
        push(new Pdu(130).text(0x98, "tx-2").from(blocked.phoneNumber).octet(0x8A, 0x80).longInt(0x8E, 2048)
                .expiry().text(0x83, "http://mmsc.test/m2").bytes());
        TestSupport.drain();
        // Expected totals: one download row and one inbox message, both from the first push, plus
        // one blocked message cached from the blocked sender.
        assertEquals(1, DownloadNotificationDao.getInstance().queryEntities(new AccountEntry()).size());
        onlyMessage(FolderType.INBOX);
        assertEquals(1, BlockedMessageCache.getInstance().queryEntities(null).size());
    }

    @Test
    public void downloadPendingMmsStoresTextAndAttachmentAndAcknowledges() throws Exception {
        // Uses one text part and one image part to cover both routes: text becomes the body and
        // the image becomes an attachment.
        Message2 got = download(part("text/plain", "text.txt", "hi there".getBytes("UTF-8")),
                part("image/png", "pic.png", new byte[] {1, 2, 3}));
        assertEquals(DeliveryState.SUCCESS.getLabel(), got.status);
        assertEquals("hi there", got.text);
        Attachment a = got.attachments.iterator().next();
        assertEquals("pic.png", a.fileName);
        assertArrayEquals(new byte[] {1, 2, 3}, a.fileBytes);
        assertTrue(notification().tickerText.toString().endsWith("hi there"));
        // After retrieving, the app sends a response PDU through the same shadow; it must echo the
        // notification's transaction id tx-1 and carry status 129.
        NotifyRespInd resp = (NotifyRespInd) new PduParser(read(phone.getLastSentMultimediaMessageParams().getContentUri()), true).parse();
        assertEquals("tx-1", new String(resp.getTransactionId()));
        assertEquals(129, resp.getStatus());
    }

    // Of a retrieved MMS, SMIL is skipped, the last text part is the body, a part of unknown type stays an attachment.
    @Test
    public void retrievedSmilIsSkippedAndUnknownPartKept() throws Exception {
        // The parts come in this order so the body can only be "last" if later text parts replace
        // earlier ones.
        Message2 got = download(part("application/smil", "s.smil", "<smil/>".getBytes("UTF-8")),
                part("text/plain", "a.txt", "first".getBytes("UTF-8")), part("text/plain", "b.txt", "last".getBytes("UTF-8")),
                part("application/x-unknown", "data.bin", new byte[] {4}));
        assertEquals("last", got.text);
        assertEquals(1, got.attachments.size());
        assertEquals("data.bin", got.attachments.iterator().next().fileName);
    }

    @Test
    public void mmsDeliveryAndReadReportsUpdateSentInfo() throws Exception {
        // Seeds the link between mid-7 and message 7 directly in the store, as a completed send
        // would.
        SentMmsInfo info = new SentMmsInfo();
        info.messageId = 7;
        info.sentMmsId = "mid-7";
        NumberRuleDao.getInstance().saveAsync(info);
        // The first report names mid-7 and NUMBER with status octet 129; drain lets it be
        // processed before the second report arrives.
        push(new Pdu(134).text(0x8B, "mid-7").octet(0x95, 129).text(0x97, NUMBER).date().bytes());
        TestSupport.drain();
        // The second report also names mid-7 and adds a sender and status octet 128; both updates
        // land on the same sent info row.
        push(new Pdu(136).text(0x8B, "mid-7").octet(0x9B, 128).text(0x97, NUMBER).from(NUMBER).date().bytes());
        TestSupport.drain();
        assertEquals(MessageStatus.DELIVERED.value(), sentInfo("mid-7").deliveryStatus);
        assertEquals(ReadStatus.READ.getLabel(), sentInfo("mid-7").readStatus);
    }

    @Test
    public void pendingMmsAreRetriedOrFailedAtStartUp() throws Exception {
        // One message dated now and one dated 2 * 86400000 ms (48 hours) ago; the start-up age
        // cutoff must fall between them.
        Message2 fresh = pendingMms(new Date());
        Message2 old = pendingMms(new Date(System.currentTimeMillis() - 2 * 86400000L));
        // The intent is addressed explicitly to BootReceiver, so only that receiver handles the
        // broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        TestSupport.idle();
        TestSupport.drain();
        // The last send carries the stored text "retry me" as its first part; the fresh message is
        // the one re-sent, and it stays PENDING while the old one is marked FAILED.
        SendReq req = (SendReq) new PduParser(read(phone.getLastSentMultimediaMessageParams().getContentUri()), true).parse();
        assertEquals("retry me", new String(req.getBody().getPart(0).getData(), "UTF-8"));
        assertEquals(DeliveryState.FAILED.getLabel(), message(old.messageId).status);
        assertEquals(DeliveryState.PENDING.getLabel(), message(fresh.messageId).status);
    }

    // ---- the phone and the user ----

    private ConversationActivity openConversation() throws Exception {
        // An unlocked conversation is the default for most tests.
        return openConversation(false);
    }

    private ConversationActivity openConversation(boolean locked) throws Exception {
        Conversation c = new Conversation();
        c.locked = locked;
        c.phoneNumber = NUMBER;
        c.phoneNumberWithoutFormattingCharacters = NUMBER;
        c.contactName = "Ann";
        MessageDao.getInstance().saveAsync(c);
        // The "coni" extra uses c.conversationId read right after saveAsync, so it depends on the
        // id being set by then.
        Intent i = new Intent(app, ConversationActivity.class).putExtra("coni", c.conversationId);
        // setup takes the activity through create, start and resume, and drain then lets its
        // loading finish before the test touches views.
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, i).setup().get();
        TestSupport.drain();
        return activity;
    }

    /** The attach button's chooser answers with the picked file. */
    private void attach(ConversationActivity activity, Uri uri) {
        // The click must start an ACTION_CHOOSER for result, and receiveResult answers that
        // request with the URI as if the user had picked it.
        activity.findViewById(R.id.attach_view).performClick();
        ShadowActivity sa = shadowOf(activity);
        Intent chooser = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        sa.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        TestSupport.idle();
    }

    private File file(String name, byte[] data) throws Exception {
        // Files are written to the cache directory, and a repeated name overwrites the earlier
        // file.
        File f = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    private static int countAttachments(ConversationActivity activity) {
        // The table holds rows of attachment views, so the count adds up the children of each row;
        // two attachments in one row count as 2.
        ViewGroup table = (ViewGroup) activity.findViewById(R.id.attachments_tablelayout);
        int n = 0;
        for (int i = 0; i < table.getChildCount(); i++) {
            n += ((ViewGroup) table.getChildAt(i)).getChildCount();
        }
        return n;
    }

    private Notification notification() {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The app posts its MMS notifications under this fixed id, and the shadow returns the
        // latest one.
        return nm.getNotification(345767);
    }

    private void pushNotificationInd(String location, String txId) {
        // Notification-ind headers in order: transaction id, sender, a one-octet field, a 2048
        // size as a long integer, expiry and content location.
        push(new Pdu(130).text(0x98, txId).from(NUMBER).octet(0x8A, 0x80).longInt(0x8E, 2048)
                .expiry().text(0x83, location).bytes());
    }

    /** The phone hands WAP_PUSH_DELIVER to the default SMS app's receiver by name. */
    private void push(byte[] pdu) {
        // Naming the class explicitly delivers the push to MmsMessageReceiver alone, and the PDU
        // travels in the "data" extra under the MMS MIME type.
        Intent i = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER");
        i.setClassName(app, "co.caldeto.messenger.MmsMessageReceiver");
        i.setType("application/vnd.wap.mms-message");
        i.putExtra("data", pdu);
        app.sendBroadcast(i);
        TestSupport.idle();
    }

    /** A notification arrives; the phone downloads an m-retrieve-conf with these parts into the file and reports. */
    private Message2 download(PduPart... parts) throws Exception {
        pushNotificationInd("http://mmsc.test/m1", "tx-1");
        TestSupport.drain();
        // The download request must point at the location that was pushed, which proves the
        // notification triggered it.
        ShadowSmsManager.DownloadMultimediaMessageParams dl = phone.getLastDownloadedMultimediaMessageParams();
        assertEquals("http://mmsc.test/m1", dl.getLocationUrl());
        RetrieveConf rc = new RetrieveConf();
        rc.setMmsVersion(0x12);
        rc.setTransactionId("tx-1".getBytes());
        rc.setContentType("application/vnd.wap.multipart.related".getBytes());
        rc.setFrom(new EncodedStringValue(NUMBER));
        // The date is given in seconds since the epoch, as the composer expects.
        rc.setDate(System.currentTimeMillis() / 1000);
        PduBody body = new PduBody();
        for (PduPart p : parts) {
            body.addPart(p);
        }
        rc.setBody(body);
        // Writes through the descriptor of the app-supplied URI in "w" mode, which is the file the
        // app will parse.
        FileOutputStream out = new FileOutputStream(app.getContentResolver().openFileDescriptor(dl.getContentUri(), "w").getFileDescriptor());
        out.write(new PduComposer(app, rc).make());
        out.close();
        // An empty result intent is enough because the app reads the downloaded file, not any
        // extras.
        dl.getDownloadedIntent().send(app, Activity.RESULT_OK, new Intent());
        TestSupport.idle();
        // onlyMessage requires exactly one inbox message, so the pending message must have been
        // updated rather than duplicated.
        return onlyMessage(FolderType.INBOX);
    }

    private static PduPart part(String type, String name, byte[] data) {
        PduPart p = new PduPart();
        p.setContentType(type.getBytes());
        p.setName(name.getBytes());
        p.setData(data);
        return p;
    }

    /** Reads through the provider's descriptor (closing a ParcelFileDescriptor stream fails on JDK 17). */
    private byte[] read(Uri uri) throws Exception {
        InputStream in = new FileInputStream(app.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies 4096-byte chunks until read returns -1 at end of file.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // ---- the store ----

    private Message2 pendingMms(Date date) {
        Message2 m = new Message2();
        // Uses fixed conversation id 1 and an empty attachment list, so the re-sent PDU holds only
        // the text part.
        m.conversationId = 1;
        m.phoneNumber = NUMBER;
        m.text = "retry me";
        m.type = FolderType.SENT.value();
        m.status = DeliveryState.PENDING.getLabel();
        m.serviceType = MessageType.MMS.value();
        m.date = date;
        m.attachments = new ArrayList<Attachment>();
        MessageDao2.getInstance().saveAsync(m);
        return m;
    }

    private static Message2 onlyMessage(FolderType type) {
        ContactSearch s = new ContactSearch();
        s.type = type;
        // A ContactFilter is set on attachmentQuery because callers read the attachments of the
        // returned message.
        s.attachmentQuery = new ContactFilter();
        Collection<Message2> all = MessageDao2.getInstance().queryMessages(s);
        // Fails the test unless the folder holds exactly one message, so callers also check that
        // nothing was duplicated.
        assertEquals(1, all.size());
        return all.iterator().next();
    }

    private static Message2 message(Long id) {
        ContactSearch s = new ContactSearch();
        s.messageId = id;
        // Returns the first match; an unknown id throws from next() rather than returning null.
        return MessageDao2.getInstance().queryMessages(s).iterator().next();
    }

    private static SentMmsInfo sentInfo(String id) {
        GroupEntry q = new GroupEntry();
        q.sentMmsId = id;
        // Finds the sent info by sentMmsId through a GroupEntry query and takes the first row.
        return NumberRuleDao.getInstance().queryEntities(q).iterator().next();
    }

    /** MMS headers written with the host composer's own primitives (its make() covers only send/retrieve). */
    private static final class Pdu extends PduComposer {
        /**
         * The GenericPdu only satisfies the superclass; every PDU starts with two header fields,
         * the first carrying the given type and the second a fixed value.
         */
        Pdu(int type) {
            super(RuntimeEnvironment.getApplication(), new GenericPdu());
            octet(0x8C, type).octet(0x8D, 0x92);
        }

        /**
         * Writes the field octet followed by the composer's text-string encoding of the value.
         */
        Pdu text(int field, String value) {
            appendOctet(field);
            appendTextString(value);
            return this;
        }

        Pdu octet(int field, int value) {
            appendOctet(field);
            appendOctet(value);
            return this;
        }

        /**
         * Writes the field octet, then a long integer as a length octet followed by big-endian
         * bytes; for example, 2048 becomes length 2 and bytes 0x08 0x00.
         */
        Pdu longInt(int field, long value) {
            appendOctet(field);
            appendLongInteger(value);
            return this;
        }

        Pdu from(String number) {
            appendOctet(0x89);
            // The length is number.length() + 2, made of one token octet, the characters and the
            // text terminator; for example, NUMBER's 12 characters give 14.
            appendValueLength(number.length() + 2);
            appendOctet(0x80);
            appendTextString(number);
            return this;
        }

        Pdu date() {
            // The date is the current time in seconds, matching what download sets on
            // RetrieveConf.
            return longInt(0x85, System.currentTimeMillis() / 1000);
        }

        Pdu expiry() {
            appendOctet(0x88);
            // Length 4 covers one token octet plus 3600 as a long integer, which is one length
            // octet and two bytes (0x0E 0x10).
            appendValueLength(4);
            appendOctet(0x81);
            appendLongInteger(3600);
            return this;
        }

        byte[] bytes() {
            // mMessage is the composer's output buffer, so this returns every octet appended since
            // the constructor.
            return mMessage.toByteArray();
        }
    }
}
