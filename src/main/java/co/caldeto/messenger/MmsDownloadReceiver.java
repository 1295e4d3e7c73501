/*
 * Finishes an MMS download once the platform reports the result. On RESULT_OK it reads the
 * downloaded file named by "mdf", finds the download-notification record for message id "mi", and
 * applies the retrieved PDU to the matching message. The outcome is written to that record and
 * reported back through WapPushReceiver.sendResponseViaSmsManager, using the record's transaction
 * id and the message's SIM. Other result codes are ignored, and exceptions from processing are
 * logged, not rethrown.
 */
package co.caldeto.messenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.cache.DownloadNotificationDao;
import app.cache.MessageDao2;
import app.contact.Conversation2;
import app.contact.ConversationDao;
import app.contact.Message2;
import app.contact.model.AccountEntry;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.model.DeliveryState;
import app.mms.push.SmsReceiver;
import app.mms.push.WapPushReceiver;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import com.google.android.mms.pdu.PduHeaders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class MmsDownloadReceiver extends BroadcastReceiver {

    private static Logger log = LoggerFactory.getLogger("kite");

    private void processDownload(Intent intent) throws IOException {
        String mdf = intent.getStringExtra("mdf");
        // Boxed into a Long; it is -1 when the extra is missing.
        Long notificationId = intent.getLongExtra("mi", -1);

        File downloadedFile = new File(mdf);

        byte[] contentBytes = AppUtils.readFileBytes(downloadedFile);

        // The file is deleted right after reading, before any lookup, so it is gone even when a
        // later step returns early or throws.
        downloadedFile.delete();

        AccountEntry q = new AccountEntry();
        q.messageId = notificationId;

        // A record must exist for the id; next() on an empty result throws, and onReceive catches
        // and logs it.
        Conversation2 c = DownloadNotificationDao.getInstance().queryEntities(q).iterator().next();

        // An already successful record stops here, so a repeated broadcast neither applies the PDU
        // again nor sends a second response.
        if(c.downloadStatus.equals(DeliveryState.SUCCESS.getLabel())) {
            return;
        }

        ContactSearch cs = new ContactSearch();
        cs.messageId = notificationId;
        ContactQuery filter = new ContactQuery();
        // Only the conversation id and doNotShowNotifications columns of the conversation are
        // requested, and the latter is read below through m.thread.
        filter.names = new ArrayList<String>();
        filter.names.add(ConversationDao.Properties2.conversationId.columnName);
        filter.names.add(ConversationDao.Properties2.doNotShowNotifications.columnName);
        cs.conversationQuery = filter;
        Collection<Message2> messages = MessageDao2.getInstance().queryMessages(cs);

        // With no message for the id, the record is deleted and no response is sent.
        if(messages.isEmpty()) {
            DownloadNotificationDao.getInstance().delete(c);
            return;
        }

        Message2 m = messages.iterator().next();

        if(WapPushReceiver.applyRetrievedPdu(contentBytes, m)) {

            c.downloadStatus = DeliveryState.SUCCESS.getLabel();
            DownloadNotificationDao.getInstance().updateDownloadStatus(c);

            if (!m.thread.doNotShowNotifications) {
                // Notifications show before KitKat, and on KitKat and later only when this app is
                // the default SMS app.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && MessengerUtils.isDefaultSmsApp())) {

                    SmsReceiver.showNotifications();
                }
            }

            WapPushReceiver.sendResponseViaSmsManager(PduHeaders.STATUS_RETRIEVED, c.transactionId, m.simSerialNumber);
        } else {
            c.downloadStatus = DeliveryState.FAILED.getLabel();
            DownloadNotificationDao.getInstance().updateDownloadStatus(c);
            WapPushReceiver.sendResponseViaSmsManager(PduHeaders.STATUS_UNRECOGNIZED, c.transactionId, m.simSerialNumber);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialization runs only when AppState.getPremiumUnlocked() returns false.
        if(!AppState.getPremiumUnlocked()) {
            MessengerUtils.initApp(context);
        }

        switch (getResultCode()) {
            case Activity.RESULT_OK:
                try {
                    processDownload(intent);
                } catch(Exception e) {
                    log.error("", e);
                }

                break;
            default:
                break;
        }
    }
}
