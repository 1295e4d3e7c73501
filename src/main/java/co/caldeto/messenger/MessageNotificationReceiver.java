/*
 * Handles two notification actions: "mmara" marks the listed messages read and removes their
 * notification, and "rpla" sends the reply typed into a notification as an SMS. Every broadcast
 * first runs the app's initialization. Both paths share a counter stored under "nognc" in the
 * default SharedPreferences, which clearNotificationCount lowers once per dismissed notification,
 * cancelling notification 345767 when the counter reaches zero. On Android P and later the two
 * paths remove notifications differently from older versions.
 */
package co.caldeto.messenger;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import app.cache.MessageDao;
import app.cache.MessageDao2;
import app.contact.Conversation;
import app.contact.Message2;
import app.contact.model.ContactQuery;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;
import app.util.MessengerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

import th.com.sentsms.messenger.R;

public class MessageNotificationReceiver extends BroadcastReceiver {

    /**
     * Reads extras "notid" (notification), "coni" (conversation), "mi" (the message being
     * answered) and "ssn" (SIM serial). It saves the reply as a pending sent SMS, sends it with a
     * sent-status broadcast to SentMessageReceiver, and then marks the answered message read.
     */
    private void sendReply(Intent intent, Context context) {
        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = intent.getIntExtra("notid", -1);

        // Before P the notification is cancelled and the counter lowered at once, even if the
        // reply later turns out empty. On P and later the notification is left in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            notificationManager.cancel(notificationId);
            clearNotificationCount(notificationId, notificationManager, context);
        }

        // A missing RemoteInput bundle, a missing "rtxt" entry, or text that is only whitespace
        // (for example "  ", which trims to empty) ends the method before anything is saved or
        // sent.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

        if(remoteInput == null) {
            return;
        }

        CharSequence reply = remoteInput.getCharSequence("rtxt");

        if(reply == null) {
            return;
        }

        if(reply.toString().trim().isEmpty()) {
            return;
        }

        long conversationId = intent.getLongExtra("coni", -1);
        long messageId = intent.getLongExtra("mi", -1);

        ContactQuery q = new ContactQuery();
        q.conversationId = conversationId;

        // The conversation id must match at least one conversation, because next() on an empty
        // collection throws NoSuchElementException.
        Collection<Conversation> c = MessageDao.getInstance().queryEntities(q);
        Conversation conversation = c.iterator().next();

        String contactNumber = conversation.phoneNumberWithoutFormattingCharacters;

        String simSerialNumber = intent.getStringExtra("ssn");

        Message2 message = new Message2();
        message.simSerialNumber = simSerialNumber;
        message.conversationId = conversationId;
        message.contactName = conversation.contactName;
        message.phoneNumber = contactNumber;
        message.text = reply.toString();
        message.type = FolderType.SENT.value();
        message.status = DeliveryState.PENDING.getLabel();
        message.serviceType = MessageType.SMS.value();
        message.read = true;
        message.date = new Date();

        // The reply is stored as read, in the sent folder and pending before any send is tried. It
        // therefore stays pending if no SmsManager is found below.
        MessageDao2.getInstance().saveAsync(message);

        // The sent-status broadcast carries message.messageId under "mi", which
        // SentMessageReceiver reads as the id whose status it updates.
        Intent sentIntent = new Intent(SentMessageReceiver.class.getName());
        sentIntent.putExtra("mi", message.messageId);
        // A random request code in [0, 1600000000) gives each send its own PendingIntent.
        PendingIntent spi = PendingIntent.getBroadcast(context, new Random().nextInt(1600000000), sentIntent, 0);

        SmsManager smsManager = MessengerUtils.getSmsManagerForSim(simSerialNumber);
        // No manager for the SIM means "do not send"; the reply stays pending.
        if (smsManager == null) {
            return;
        }

        // divideMessage splits text too long for one SMS into parts. With several parts, the
        // multipart send gets a list holding one sent intent; otherwise the single send uses spi.
        ArrayList<String> textParts = smsManager.divideMessage(reply.toString());

        if(textParts.size() > 1) {
            ArrayList<PendingIntent> spis = new ArrayList<PendingIntent>();
            spis.add(PendingIntent.getBroadcast(context, new Random().nextInt(1600000000), sentIntent, 0));

            smsManager.sendMultipartTextMessage(contactNumber, null, textParts, spis, null);
        } else {
            smsManager.sendTextMessage(contactNumber, null, reply.toString(), spi, null);
        }

        // The answered message is marked read only after a send was attempted; the early returns
        // above leave it unread.
        List<Long> ids = new ArrayList<Long>();
        ids.add(messageId);

        MessageDao2.getInstance().markIdsRead(ids);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MessengerUtils.initApp(context);

        // The two actions are checked separately; any other action does nothing beyond
        // initialization.
        if (intent.getAction().equals("mmara")) {
            markAsRead(intent, context);
        }

        if (intent.getAction().equals("rpla")) {
            sendReply(intent, context);
        }
    }

    /**
     * Expects the "mia" long array extra and copies each id into a list for markIdsRead before
     * removing notification "notid".
     */
    private void markAsRead(Intent intent, Context context) {
        final NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long[] messageIds = intent.getLongArrayExtra("mia");

        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < messageIds.length; i++) {
            ids.add(messageIds[i]);
        }

        MessageDao2.getInstance().markIdsRead(ids);

        final int notificationId = intent.getIntExtra("notid", -1);
        notificationManager.cancel(notificationId);

        // On P and later, the counter is lowered only in the delayed step, 360 ms later, on a
        // Handler bound to the current thread's looper. Before P it is lowered at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Post a replacement notification under the same id and cancel it shortly afterwards
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.drawable.messenger_ticker);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String contactIdsJson = sp.getString("mcid", null);
            // The channel id is the string stored under "mcid", or null when nothing is stored
            // there.
            mBuilder.setChannelId(contactIdsJson);

            mBuilder.setOnlyAlertOnce(true);

            notificationManager.notify(notificationId, mBuilder.build());

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel(notificationId);
                    clearNotificationCount(notificationId, notificationManager, context);
                }
            }, 360L);
        } else {
            clearNotificationCount(notificationId, notificationManager, context);
        }
    }

    // Decrements the stored notification count and cancels notification 345767 once it reaches zero
    private void clearNotificationCount(int notificationId, NotificationManager notificationManager, Context context) {
        // Dismissing notification 345767 itself never changes the counter.
        if(notificationId == 345767) {
            return;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing counter reads as -1 and, like 0, returns here, so the count never goes below
        // zero. For example, 2 becomes 1 with no cancel, and 1 becomes 0 and cancels 345767;
        // commit writes synchronously.
        int curCount = sp.getInt("nognc", -1);

        if(curCount <= 0) {
            return;
        }

        curCount--;
        sp.edit().putInt("nognc", curCount).commit();

        if(curCount == 0) {
            notificationManager.cancel(345767);
        }
    }
}
