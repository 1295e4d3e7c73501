/*
 * Handles incoming WAP push broadcasts that carry MMS PDUs: notification indications, delivery
 * reports and read reports. A notification from a sender that is not blocked becomes a pending
 * inbox message plus a download notification record. downloadPendingMessages then walks every
 * pending notification, newest first, and fetches its content. On Lollipop and later it hands the
 * download to SmsManager; on older versions it fetches over HTTP through saved or carrier APNs,
 * requests a host route first, parses the retrieved PDU into text and attachments, and posts a
 * notify-response PDU back to the MMSC. Delivery and read reports update the SentMmsInfo record
 * whose sentMmsId equals the report's message id.
 */
package app.mms.push;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.webkit.MimeTypeMap;

import co.caldeto.messenger.MmsDownloadReceiver;
import co.caldeto.messenger.MmsFileProvider;

import app.cache.ApnCache;
import app.cache.AttachmentCache;
import app.cache.DownloadNotificationDao;
import app.cache.MessageDao2;
import app.cache.NumberRuleDao;

import app.contact.Apn;
import app.contact.Attachment;
import app.contact.Conversation;
import app.contact.Conversation2;
import app.contact.ConversationDao;
import app.contact.Message2;
import app.contact.MessageDao;
import app.contact.SentMmsInfo;

import app.contact.model.AccountEntry;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.contact.model.GroupEntry;
import app.contact.model.SelectionState;

import app.error.MmsRouteException;

import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageStatus;
import app.model.MessageType;
import app.model.ReadStatus;

import app.settings.AppState;
import app.settings.ThreadInfo;

import app.util.ApnResolver;
import app.util.AppUtils;
import app.util.MessengerUtils;
import app.util.WakeLockHelper;
import app.mms.http.MmsHttp;

import com.google.android.mms.pdu.DeliveryInd;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.ReadOrigInd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.conn.ConnectTimeoutException;

public class WapPushReceiver extends BroadcastReceiver {

    private static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("kite");
    /**
     * Set in onReceive before the background task is queued, so handlePushIntent can read it. It
     * is used only for the SubscriptionManager lookup; the static methods use
     * AppState.getAppContext() instead.
     */
    private Context context;

    /**
     * On Lollipop and later this returns at once without requesting any route. On older versions
     * it resolves the MMS proxy host if one is set, otherwise the URL's host, and asks for a route
     * over TYPE_MOBILE_MMS. A resolution failure, a null URL or a refused route throws
     * MmsRouteException, so the HTTP call in sendResponsePdu or downloadPdu never starts. In
     * downloadThroughApns that exception is caught, and the next APN is tried.
     */
    private static void ensureRouteToHost(String url, ThreadInfo threadInfo) {
        Context context = AppState.getAppContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ThreadInfo.mmsProxy holds the MMS proxy (downloadThroughApns fills it from apn.mmsProxy).
        // When a proxy is set, the route goes to the proxy and the URL host is ignored.
        if (ApnResolver.hasText(threadInfo.mmsProxy)) {
            String host = threadInfo.mmsProxy;
            int inetAddr;
            try {
                inetAddr = resolveHostAddress(host);
            } catch (UnknownHostException e) {
                throw new MmsRouteException(e);
            }
            if (!requestRouteToHost(cm, ConnectivityManager.TYPE_MOBILE_MMS, inetAddr)) {
                throw new MmsRouteException();
            }
        } else {
            // With no proxy, the URL is the only source of a host, so a null URL cannot be routed.
            if (url == null) {
                throw new MmsRouteException();
            }
            Uri uri = Uri.parse(url);
            int inetAddr;
            try {
                inetAddr = resolveHostAddress(uri.getHost());
            } catch (UnknownHostException e) {
                throw new MmsRouteException(e);
            }
            if (!requestRouteToHost(cm, ConnectivityManager.TYPE_MOBILE_MMS, inetAddr)) {
                throw new MmsRouteException();
            }
        }
    }

    private static int resolveHostAddress(String host) throws UnknownHostException {
        byte[] ipBytes = InetAddress.getByName(host).getAddress();
        int inetAddr = 0;
        // The & 0xFF keeps a byte above 127 from sign-extending. Byte 172 is -84 in Java, and
        // without the mask it would set all the high bits.
        inetAddr += (ipBytes[3] & 0xFF) << 24;
        inetAddr += (ipBytes[2] & 0xFF) << 16;
        inetAddr += (ipBytes[1] & 0xFF) << 8;
        inetAddr += ipBytes[0] & 0xFF;
        return inetAddr;
    }

    /**
     * Reads the subscription id and the raw PDU from the "data" extra, then dispatches on the
     * parsed message type. A PDU that does not parse is dropped without logging.
     */
    private void handlePushIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Integer subscriptionId = SmsReceiver.getSubscriptionId(extras);

        byte[] bytes = intent.getByteArrayExtra("data");

        PduParser parser = new PduParser(bytes, true);

        com.google.android.mms.pdu.GenericPdu p = parser.parse();
        if (p == null) {
            return;
        }

        switch (p.getMessageType()) {
            // notification indication
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND: {
                com.google.android.mms.pdu.NotificationInd nf = (com.google.android.mms.pdu.NotificationInd) p;
                String senderAddress = getSenderAddress(p);
                // The content location is both the URL the message is later fetched from and the
                // key used to spot repeated pushes.
                String contentLocation = new String(nf.getContentLocation(), Charset.forName("UTF-8"));
                Map.Entry<Boolean, String> bl = checkBlocklist(senderAddress);
                // A blocked sender is only recorded and reported under its blocklist name. No
                // message or download notification is created for it.
                if (bl.getKey()) {
                    String name = bl.getValue();
                    SmsReceiver.storeBlocked(senderAddress, name, "");
                    SmsReceiver.notifyBlocked(name, senderAddress);
                    return;
                }

                AccountEntry accountEntry5 = new AccountEntry();
                accountEntry5.contentLocation = contentLocation;
                // If a download notification with the same content location already exists, the
                // push is ignored. A repeated push for the same message therefore creates no
                // second message or download.
                if (DownloadNotificationDao.getInstance().queryEntities(accountEntry5).isEmpty()) {
                    // A null sender is stored as an empty address so that a conversation can still
                    // be found or created.
                    Conversation conversation = SmsReceiver.findOrCreateConversation(senderAddress == null ? "" : senderAddress, AppUtils.normalizePhoneNumber(senderAddress));
                    Message2 message = new Message2();
                    message.conversationId = conversation.conversationId;
                    message.phoneNumber = conversation.phoneNumberWithoutFormattingCharacters;
                    message.contactName = conversation.contactName;
                    message.text = "";
                    message.type = FolderType.INBOX.value();
                    message.status = DeliveryState.PENDING.getLabel();
                    message.serviceType = MessageType.MMS.value();
                    message.date = new Date();
                    // Records the ICC ID of the active subscription whose id matches the intent's.
                    // downloadPendingMessages later uses it to pick the SmsManager for that SIM.
                    // Below API 22, or without READ_PHONE_STATE, simSerialNumber stays unset.
                    if (subscriptionId != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && androidx.core.content.ContextCompat.checkSelfPermission(AppState.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            SubscriptionManager subMgr = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                            List<SubscriptionInfo> infoList = subMgr.getActiveSubscriptionInfoList();
                            for (SubscriptionInfo info : infoList) {
                                if (info.getSubscriptionId() == subscriptionId) {
                                    message.simSerialNumber = info.getIccId();
                                }
                            }
                        }
                    }
                    // The message is saved in PENDING status with empty text; applyRetrievedPdu or
                    // the download receiver later replaces the text and status.
                    MessageDao2.getInstance().saveAsync(message);
                    Conversation2 downloadNotification = new Conversation2();
                    // The download notification keeps the message's id in messageId.
                    // downloadPendingMessages uses it as search.messageId to find this message
                    // again, so the message must go through MessageDao2 before this copy.
                    downloadNotification.messageId = message.messageId;
                    downloadNotification.contentLocation = contentLocation;
                    // This value is kept as the notification's transactionId because it is sent back
                    // later as the transaction id in the response PDU.
                    downloadNotification.transactionId = new String(nf.getTransactionId(), Charset.forName("UTF-8"));
                    downloadNotification.downloadStatus = DeliveryState.PENDING.getLabel();
                    DownloadNotificationDao.getInstance().saveAsync(downloadNotification);
                    // This processes every pending notification, not only the one just stored, so
                    // earlier downloads that are still pending are retried too.
                    downloadPendingMessages();
                    if (!conversation.doNotShowNotifications) {
                        // Notifications are shown only below KitKat, or when this app is the
                        // default SMS app.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && MessengerUtils.isDefaultSmsApp()))
                            SmsReceiver.showNotifications();
                    }
                }
                break;
            }
            // delivery report
            case PduHeaders.MESSAGE_TYPE_DELIVERY_IND: {
                try {
                    DeliveryInd indication = (DeliveryInd) p;

                    // The report's message id is matched against sentMmsId. If no record matches,
                    // iterator().next() throws NoSuchElementException, and the catch below logs it
                    // without updating anything.
                    String msgId = new String(indication.getMessageId(), Charset.forName("UTF-8"));
                    GroupEntry sentMmsInfoSearch = new GroupEntry();
                    sentMmsInfoSearch.sentMmsId = msgId;

                    SentMmsInfo info = NumberRuleDao.getInstance().queryEntities(sentMmsInfoSearch).iterator().next();

                    int status = indication.getStatus();
                    // Maps the report status: retrieved to DELIVERED, forwarded to FORWARDED,
                    // rejected to REJECTED, unreachable to UNREACHABLE. Any other status, for
                    // example an indeterminate one, becomes FAILED.
                    MessageStatus messageStatus = status == PduHeaders.STATUS_RETRIEVED ? MessageStatus.DELIVERED : status == PduHeaders.STATUS_FORWARDED ? MessageStatus.FORWARDED : status == PduHeaders.STATUS_REJECTED ? MessageStatus.REJECTED : status == PduHeaders.STATUS_UNREACHABLE ? MessageStatus.UNREACHABLE : MessageStatus.FAILED;

                    info.deliveryStatus = messageStatus.value();
                    NumberRuleDao.getInstance().updateAsync(info);
                } catch(Exception e) {
                    log.error("", e);
                }
                break;
            }
            // read report
            case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND: {
                try {
                    ReadOrigInd indication = (ReadOrigInd) p;

                    String msgId = new String(indication.getMessageId(), Charset.forName("UTF-8"));
                    GroupEntry sentMmsInfoSearch = new GroupEntry();
                    sentMmsInfoSearch.sentMmsId = msgId;

                    SentMmsInfo info = NumberRuleDao.getInstance().queryEntities(sentMmsInfoSearch).iterator().next();

                    int status = indication.getReadStatus();
                    // Only READ and DELETED_WITHOUT_BEING_READ are mapped. Any other read status
                    // leaves messageStatus null, so getLabel throws, and the catch logs it without
                    // updating the record.
                    ReadStatus messageStatus = null;
                    if(status == PduHeaders.READ_STATUS_READ) {
                        messageStatus = ReadStatus.READ;
                    } else if(status == PduHeaders.READ_STATUS__DELETED_WITHOUT_BEING_READ) {
                        messageStatus = ReadStatus.DELETED_WITHOUT_BEING_READ;
                    }

                    info.readStatus = messageStatus.getLabel();
                    NumberRuleDao.getInstance().updateAsync(info);
                } catch(Exception e) {
                    log.error("", e);
                }
                break;
            }
            default: {
                // Other PDU types, such as a send confirmation, are logged and ignored.
                log.error("runrp");
                break;
            }
        }

    }

    /**
     * Encodes the notify-response before routing, then POSTs it to the MMSC through the same proxy
     * and port that the download used. An IOException from the POST propagates up to the download
     * loop.
     */
    private static void sendResponsePdu(int status, String transactionId, ThreadInfo threadInfo) throws IOException {
        Context context = AppState.getAppContext();

        byte[] response = encodePdu(status, transactionId);

        ensureRouteToHost(threadInfo.mmsc, threadInfo);

        // ThreadInfo.mmsc is the MMSC URL and mmsPort is the proxy port, matching how
        // downloadThroughApns fills them from an Apn.
        MmsHttp.httpConnection(context, -1L,
                threadInfo.mmsc, response,
                MmsHttp.HTTP_POST_METHOD, threadInfo.mmsProxy, threadInfo.mmsPort);
    }

    /**
     * Fetches the message content with an HTTP GET of the content location, through the proxy and
     * port in threadInfo. On pre-Lollipop devices the host route is requested first.
     */
    private static byte[] downloadPdu(String url, ThreadInfo threadInfo) throws IOException {
        ensureRouteToHost(url, threadInfo);

        return MmsHttp.httpConnection(AppState.getAppContext(), -1L, url,
                null, MmsHttp.HTTP_GET_METHOD, threadInfo.mmsProxy, threadInfo.mmsPort);
    }

    /**
     * Builds a NotifyRespInd with the current MMS version, the UTF-8 bytes of the transaction id
     * and the given status, then composes it into wire bytes. A header error or a null result from
     * the composer becomes a RuntimeException.
     */
    private static byte[] encodePdu(int status, String transactionId) {
        Context context = AppState.getAppContext();
        com.google.android.mms.pdu.NotifyRespInd response;
        try {
            response = new com.google.android.mms.pdu.NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION,
                transactionId.getBytes(Charset.forName("UTF-8")),
                status);
        } catch (com.google.android.mms.InvalidHeaderValueException e) {
            throw new RuntimeException(e);
        }
        byte[] raw = new com.google.android.mms.pdu.PduComposer(context, response).make();
        if (raw == null) {
            throw new RuntimeException();
        }
        return raw;
    }

    /**
     * Writes the encoded response to a randomly named file in the cache directory and hands it to
     * SmsManager for the given SIM as a content URI. The URI's authority is the MmsFileProvider
     * class name and its path is the file's absolute path. No sent intent is passed, so no result
     * comes back, and the file is not deleted here.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void sendResponseViaSmsManager(int status, String transactionId, String simSerial) throws IOException {
        Context context2 = AppState.getAppContext();
        byte[] pdu = encodePdu(status, transactionId);
        Random random = new Random();
        // A random name keeps concurrent sends from writing to the same file.
        String fileName = "send." + String.valueOf(Math.abs(random.nextLong())) + ".dat";
        File mSendFile = new File(context2.getCacheDir(), fileName);
        Uri contentUri = new Uri.Builder()
                .authority(MmsFileProvider.class.getName())
                .path(mSendFile.getAbsolutePath())
                .scheme(ContentResolver.SCHEME_CONTENT)
                .build();

        FileOutputStream writer = null;
        try {
            writer = new FileOutputStream(mSendFile);
            writer.write(pdu);
            SmsManager smsManager = MessengerUtils.getSmsManagerForSim(simSerial);
            // No manager for the SIM means "do not send", as on the download path.
            if (smsManager != null) {
                smsManager.sendMultimediaMessage(context2, contentUri, null, null, null);
            }
        } finally {
            // The stream is closed after sendMultimediaMessage has been called; the bytes were
            // written before the call.
            AppUtils.closeQuietly(writer);
        }
    }

    /**
     * Returns an empty string when the PDU has no From header.
     */
    private static String getSenderAddress(com.google.android.mms.pdu.GenericPdu msg) {
        EncodedStringValue from = msg.getFrom();
        if (from == null) {
            return "";
        }
        return from.getString();
    }

    /**
     * Meant for pre-Lollipop devices. It asks to start the "enableMMS" feature, then polls the
     * TYPE_MOBILE_MMS NetworkInfo up to 30 times, 900 ms apart, about 27 seconds in all. An
     * interrupt ends the wait early. The result depends only on startUsingNetworkFeature returning
     * 0 or 1, not on whether the poll saw a connection.
     */
    public static boolean waitForMmsNetwork() {
        Context context1 = AppState.getAppContext();
        ConnectivityManager manager = (ConnectivityManager) context1.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        int result;
        try {
            result = AppUtils.startUsingNetworkFeature(manager, ConnectivityManager.TYPE_MOBILE, "enableMMS");
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
            if (info == null) {
                return false;
            }
            try {
                for (int i = 0; i < 30; ++i) {
                    if (info.isConnected()) {
                        break;
                    }
                    Thread.sleep(900L);
                }
            } catch (InterruptedException e) {
            }
        } catch (Exception e) {
            log.error("", e);
            return false;
        }
        if (result == 0 || result == 1) {
            return true;
        }
        return false;
    }

    /**
     * On KitKat and older this blocks the calling thread until waitForMmsNetwork returns, and
     * schedules nothing if it fails. The download loop itself runs on the shared executor and
     * holds a wake lock until it finishes.
     */
    public static void downloadPendingMessages() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (!waitForMmsNetwork()) return;
        }
        MessengerUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                WakeLockHelper.acquireWakeLock();
                try {
                    Context ctx = AppState.getAppContext();

                    Random random = new Random();

                    AccountEntry downloadNotificationSearch = new AccountEntry();
                    downloadNotificationSearch.downloadStatus = DeliveryState.PENDING.getLabel();
                    // Pending notifications are processed newest first.
                    downloadNotificationSearch.newestFirst = true;
                    Collection<Conversation2> notifications = DownloadNotificationDao.getInstance().queryEntities(downloadNotificationSearch);

                    for (Conversation2 downloadNotification : notifications) {
                        ContactSearch search = new ContactSearch();
                        // On Lollipop and later only the messageId and simSerialNumber columns are
                        // loaded. On KitKat and older the conversation's id and
                        // doNotShowNotifications are also loaded, so message.thread can be checked
                        // after a legacy download. On API 20 neither branch sets a column list.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            search.names = new ArrayList<>();
                            search.names.add(MessageDao.MessageProperties.messageId.columnName);
                            search.names.add(MessageDao.MessageProperties.simSerialNumber.columnName);
                        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            ContactQuery query = new ContactQuery();
                            query.names = new ArrayList<>();
                            query.names.add(ConversationDao.Properties2.conversationId.columnName);
                            query.names.add(ConversationDao.Properties2.doNotShowNotifications.columnName);
                            search.conversationQuery = query;
                        }
                        search.messageId = downloadNotification.messageId;

                        Collection<Message2> messageCollection = MessageDao2.getInstance().queryMessages(search);

                        // A notification whose message no longer exists is deleted, so it is not
                        // retried on later calls.
                        if (messageCollection.isEmpty()) {
                            DownloadNotificationDao.getInstance().delete(downloadNotification);
                            continue;
                        }

                        Message2 message = messageCollection.iterator().next();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // A new random file per download keeps parallel downloads apart.
                            // MmsDownloadReceiver gets the file path as "mdf" and the message id
                            // as "mi". The random request code keeps PendingIntents from being
                            // merged, because extras alone do not make them distinct.
                            String fileName = "download." + Math.abs(random.nextLong()) + ".dat";
                            File mDownloadFile = new File(ctx.getCacheDir(), fileName);
                            Uri contentUri = new Uri.Builder()
                                    .authority(MmsFileProvider.class.getName())
                                    .path(mDownloadFile.getAbsolutePath())
                                    .scheme(ContentResolver.SCHEME_CONTENT)
                                    .build();
                            Intent actionIntent = new Intent(MmsDownloadReceiver.class.getName());
                            actionIntent.putExtra("mdf", mDownloadFile.getAbsolutePath());
                            actionIntent.putExtra("mi", downloadNotification.messageId);
                            PendingIntent pi = PendingIntent.getBroadcast(ctx, random.nextInt(), actionIntent, 0);
                            SmsManager smsMgr = MessengerUtils.getSmsManagerForSim(message.simSerialNumber);
                            // When a manager exists, both records stay PENDING here and the
                            // download receiver updates them. When there is no manager for the
                            // SIM, both are marked FAILED at once.
                            if (smsMgr != null)
                                smsMgr.downloadMultimediaMessage(ctx, downloadNotification.contentLocation, contentUri, null, pi);
                            else {
                                downloadNotification.downloadStatus = DeliveryState.FAILED.getLabel();
                                DownloadNotificationDao.getInstance().updateDownloadStatus(downloadNotification);

                                message.status = DeliveryState.FAILED.getLabel();
                                MessageDao2.getInstance().updateStatus(message);
                            }
                        } else {
                            // Returns the PDU bytes together with the ThreadInfo that fetched
                            // them, and the response PDU is then sent through that same
                            // ThreadInfo.
                            Map.Entry<byte[], ThreadInfo> entry = downloadThroughApns(downloadNotification.contentLocation);
                            if (entry != null) {
                                // On success the notification becomes SUCCESS and STATUS_RETRIEVED
                                // is sent. On a parse failure applyRetrievedPdu has already marked
                                // the message FAILED, so only the notification is updated here
                                // before STATUS_UNRECOGNIZED is sent.
                                if (applyRetrievedPdu(entry.getKey(), message)) {
                                    downloadNotification.downloadStatus = DeliveryState.SUCCESS.getLabel();
                                    DownloadNotificationDao.getInstance().updateDownloadStatus(downloadNotification);

                                    if (!message.thread.doNotShowNotifications) {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && MessengerUtils.isDefaultSmsApp()))
                                            SmsReceiver.showNotifications();
                                    }
                                    // status: retrieved
                                    sendResponsePdu(PduHeaders.STATUS_RETRIEVED, downloadNotification.transactionId, entry.getValue());
                                } else {
                                    downloadNotification.downloadStatus = DeliveryState.FAILED.getLabel();
                                    DownloadNotificationDao.getInstance().updateDownloadStatus(downloadNotification);

                                    // status: unrecognised
                                    sendResponsePdu(PduHeaders.STATUS_UNRECOGNIZED, downloadNotification.transactionId, entry.getValue());
                                }
                            } else {
                                // No APN could fetch the PDU, so both records are marked FAILED
                                // and no response is sent to the MMSC.
                                downloadNotification.downloadStatus = DeliveryState.FAILED.getLabel();
                                DownloadNotificationDao.getInstance().updateDownloadStatus(downloadNotification);

                                message.status = DeliveryState.FAILED.getLabel();
                                MessageDao2.getInstance().updateStatus(message);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception from one notification, such as a failed response POST, ends the
                    // whole loop. Notifications not yet reached stay PENDING until the next call.
                    log.error("", e);
                } finally {
                    WakeLockHelper.releaseWakeLock();
                }
            }
        });

    }

    /**
     * Returns false, after marking the message FAILED, when the bytes do not parse or are not a
     * retrieve confirmation. Otherwise it copies the parsed text and attachments into the existing
     * message, marks it SUCCESS and unread, and resets its date to now. It then saves the message
     * and its attachments.
     */
    public static boolean applyRetrievedPdu(byte[] pdu, Message2 message) {
        PduParser parser = new PduParser(pdu, true);

        com.google.android.mms.pdu.GenericPdu retrieved = parser.parse();
        if (retrieved == null || retrieved.getMessageType() != PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
            message.status = DeliveryState.FAILED.getLabel();
            MessageDao2.getInstance().updateStatus(message);
            return false;
        }

        Message2 parsed = parseRetrievedMessage(retrieved);

        message.status = DeliveryState.SUCCESS.getLabel();
        message.read = false;
        message.text = parsed.text;
        message.attachments = parsed.attachments;
        message.date = new Date();
        // Links each attachment to the stored message; the parsed copy never had an id.
        for (Attachment attachment : message.attachments) {
            attachment.messageId = message.messageId;
        }

        MessageDao2.getInstance().updateAsync(message);
        AttachmentCache.getInstance().saveAll(message.attachments);

        return true;
    }

    /**
     * Turns a retrieved PDU's body into a message holding text and attachments. Only text/plain,
     * text/html and application/smil are matched exactly as content types. Any IOException becomes
     * a RuntimeException that aborts the whole parse.
     */
    public static Message2 parseRetrievedMessage(com.google.android.mms.pdu.GenericPdu mr) {
        Random random = new Random();

        Message2 msg = new Message2();
        msg.text = "";

        msg.attachments = new ArrayList<>();

        /* Process MMS body */
        if (mr instanceof MultimediaMessagePdu) {

            com.google.android.mms.pdu.PduBody body = ((MultimediaMessagePdu) mr).getBody();

            if (body != null) {
                for (int x = 0; x < body.getPartsNum(); x++) {
                    com.google.android.mms.util.DrmConvertSession drmHandler = null;
                    OutputStream writer = null;
                    InputStream reader = null;
                    try {
                        com.google.android.mms.pdu.PduPart part = body.getPart(x);
                        String fileName = null;
                        if (part.getName() != null) {
                            fileName = new String(part.getName(), Charset.forName("UTF-8"));
                        }

                        byte[] plainText;

                        String contentType = new String(part.getContentType());
                        byte[] raw = part.getData();

                        if (("text/plain".equals(contentType)
                                || "text/html".equals(contentType))) {
                            EncodedStringValue text = new EncodedStringValue(raw);
                            // Each text part overwrites the last, so a message with two text parts
                            // keeps only the second.
                            msg.text = text.getString();
                            continue;
                        } else if ("application/smil".equals(contentType)) {
                            continue;
                        }

                        // Content types that need DRM conversion are converted through a session
                        // opened per part. A session that cannot be opened throws.
                        boolean isDrmAvailable = com.google.android.mms.util.DownloadDrmHelper.isDrmConvertNeeded(contentType);

                        if (isDrmAvailable) {
                            drmHandler = com.google.android.mms.util.DrmConvertSession.open(AppState.getAppContext(), contentType);
                            if (drmHandler == null) {
                                throw new RuntimeException();
                            }
                        } else {
                            drmHandler = null;
                        }

                        // With no inline bytes, the part is read from its data URI in 8192-byte
                        // chunks, each converted when DRM applies. A part with neither bytes nor a
                        // URI is skipped.
                        if (raw == null) {
                            Uri uri = part.getDataUri();
                            if (uri != null) {
                                writer = new ByteArrayOutputStream();
                                reader = AppState.getAppContext().getContentResolver().openInputStream(uri);
                                byte[] buffer = new byte[8192];
                                int len = 0;
                                while ((len = reader.read(buffer)) != -1) {
                                    if (!isDrmAvailable) {
                                        writer.write(buffer, 0, len);
                                    } else {
                                        byte[] enc = drmHandler.convert(buffer, len);
                                        if (enc == null) {
                                            throw new RuntimeException();
                                        }
                                        writer.write(enc, 0, enc.length);
                                    }
                                }

                                raw = ((ByteArrayOutputStream) writer).toByteArray();
                            } else {
                                continue;
                            }
                        } else {
                            if (isDrmAvailable) {
                                plainText = drmHandler.convert(raw, raw.length);
                                if (plainText == null) {
                                    throw new RuntimeException();
                                }
                                raw = plainText;
                            }
                        }

                        /* Create attachment */
                        Attachment att = new Attachment();
                        // Parts without a name get a generated one, for example "file123.jpg" for
                        // image/jpeg. nextLong can be negative, which adds a minus sign.
                        if (fileName == null) {
                            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                            fileName = "file" + random.nextLong() + "." + extension;
                        }
                        att.fileName = fileName;
                        att.fileBytes = raw;
                        // The order counts only attachments, not the skipped text and SMIL parts.
                        // Example: parts SMIL, text, image and audio give the image order 0 and
                        // the audio order 1.
                        att.orderOfAttachment = msg.attachments.size();
                        msg.attachments.add(att);

                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    } finally {
                        AppUtils.closeQuietly(writer);
                        AppUtils.closeQuietly(reader);
                        // The DRM session is closed for each part, even when the part fails or is
                        // skipped.
                        if (drmHandler != null) {
                            drmHandler.close("");
                        }
                    }
                }
            }
        }

        return msg;
    }

    /**
     * Tries saved APNs, highest priority first, then the carrier APNs from ApnResolver, and
     * returns the first successful download with its ThreadInfo. It returns null when every
     * attempt fails or the lookup itself throws.
     */
    private static Map.Entry<byte[], ThreadInfo> downloadThroughApns(String transactionUrl) {
        try {
            SelectionState select = new SelectionState();
            select.highestPriorityFirst = true;
            for (Apn apn : ApnCache.getInstance().queryEntities(select)) {
                try {
                    ThreadInfo threadInfo = new ThreadInfo(apn.name, apn.mmsc, apn.mmsProxy, apn.mmsPort, apn.mcc, apn.mnc);
                    byte[] response = downloadPdu(transactionUrl, threadInfo);
                    int maxId = ApnCache.getInstance().getMaxPriority();
                    // The APN that worked gets a priority one above getMaxPriority(), unless its
                    // priority already equals that value.
                    if (apn.priority != maxId) {
                        // Example: saved priorities 3 and 5, so the maximum is 5. If the APN with
                        // priority 3 works, it becomes 6 and is tried first next time. If the one
                        // with priority 5 works, nothing changes.
                        apn.priority = maxId + 1;
                        ApnCache.getInstance().updateAsync(apn);
                    }
                    return new AbstractMap.SimpleEntry<>(response, threadInfo);
                } catch(Exception e) {
                    // try the next saved APN
                }
            }
            // Carrier APNs are the fallback. A carrier entry that works is saved with the top
            // priority, so later downloads try it before the others.
            Collection<ThreadInfo> threadInfos = ApnResolver.getMmsCarriers();
            // Counts the carriers tried so that only the last one's failure is logged; earlier
            // failures pass silently.
            int ti = -1;
            for (ThreadInfo threadInfo : threadInfos) {
                ++ti;
                try {
                    byte[] response = downloadPdu(transactionUrl, threadInfo);
                    int maxId = ApnCache.getInstance().getMaxPriority();

                    Apn apn = new Apn();
                    apn.name = threadInfo.name;
                    apn.mmsc = threadInfo.mmsc;
                    apn.mmsProxy = threadInfo.mmsProxy;
                    apn.mmsPort = threadInfo.mmsPort;
                    apn.mcc = threadInfo.mcc;
                    apn.mnc = threadInfo.mnc;
                    apn.priority = maxId + 1;
                    ApnCache.getInstance().saveAsync(apn);

                    return new AbstractMap.SimpleEntry<>(response, threadInfo);
                } catch(Exception e) {
                    if (ti == threadInfos.size() - 1) {
                        log.error("", e);
                    }
                }
            }
        } catch(Exception e) {
            log.error("", e);
        }
        return null;
    }

    /* Check Blacklist */
    public static Map.Entry<Boolean, String> checkBlocklist(String senderAddress) {
        // Pattern checks run only when normalization yields a number. String.matches needs the
        // whole string to match, so a prefix pattern must end with ".*" to match longer numbers.
        // Each pattern is tried on both the normalized and the raw address.
        String phoneN = AppUtils.normalizePhoneNumber(senderAddress);
        // Precedence is whitelisted number, then blacklisted number, then whitelist patterns, then
        // blacklist patterns. The key is true when blocked, and the value is the name stored
        // for the match.
        if (AppState.getWhitelistNumbers().containsKey(phoneN)) {
            return new AbstractMap.SimpleEntry<>(false, null);
        } else if (AppState.getBlacklistNumbers().containsKey(phoneN)) {
            String name = AppState.getBlacklistNumbers().get(phoneN);
            return new AbstractMap.SimpleEntry<>(true, name);
        } else if (phoneN != null) {
            for (String pattern : AppState.getWhitelistPatterns().keySet()) {
                if (phoneN.matches(pattern) || senderAddress.matches(pattern)) {
                    return new AbstractMap.SimpleEntry<>(false, null);
                }
            }
            for (String pattern : AppState.getBlacklistPatterns().keySet()) {
                if (phoneN.matches(pattern) || senderAddress.matches(pattern)) {
                    String name = AppState.getBlacklistPatterns().get(pattern);
                    return new AbstractMap.SimpleEntry<>(true, name);
                }
            }
        }

        return new AbstractMap.SimpleEntry<>(false, null);
    }

    /**
     * Handles WAP_PUSH_DELIVER always, and WAP_PUSH_RECEIVED only when this app is not the default
     * SMS app. abortBroadcast stops the ordered broadcast from reaching lower-priority receivers.
     * The parsing and download work then runs on the shared executor under a wake lock, so
     * onReceive returns at once and every failure is only logged.
     */
    @Override
    public void onReceive(final Context context, final Intent aIntent) {
        if (aIntent.getAction().equals("android.provider.Telephony.WAP_PUSH_DELIVER") ||
                (aIntent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED") && !MessengerUtils.isDefaultSmsApp())) {

            abortBroadcast();

            this.context = context;

            MessengerUtils.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    WakeLockHelper.acquireWakeLock();
                    try {
                        handlePushIntent(aIntent);
                    } catch (MmsRouteException e) {
                        log.error("", e);
                    } catch (SecurityException e) {
                        log.error("", e);
                    } catch (RuntimeException e) {
                        // A connect timeout wrapped in a RuntimeException is logged through log.warn;
                        // all other failures go through log.error.
                        if (e.getCause() instanceof ConnectTimeoutException) {
                            log.warn("", e);
                        } else {
                            log.error("", e);
                        }
                    } catch (Exception e) {
                        log.error("", e);
                    } finally {
                        WakeLockHelper.releaseWakeLock();
                    }
                }
            });
        }
    }

    /**
     * Calls ConnectivityManager's hidden requestRouteToHost(int, int) by reflection. Any failure,
     * such as the method being absent, is logged and returns false, which ensureRouteToHost turns
     * into MmsRouteException.
     */
    public static boolean requestRouteToHost(ConnectivityManager cm, int networkType, int hostAddress) {
        try {
            Method requestRouteToHost = cm.getClass().getMethod("requestRouteToHost", int.class, int.class);
            return (Boolean)requestRouteToHost.invoke(cm, networkType, hostAddress);
        } catch (Exception e) {
            log.error("", e);
        }
        return false;
    }
}
