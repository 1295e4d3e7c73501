/*
 * Receives incoming SMS broadcasts, joins the PDUs of a message into one text, and routes it by
 * sender. Flash messages go to a full-screen activity. Whitelisted and unlisted senders are stored
 * in the inbox. Numbers that are blacklisted or match a blacklist pattern are saved as blocked and
 * raise a daily-count notification. Inbox storage finds or creates the conversation, tags the
 * message with the receiving SIM's ICCID when it can be told, and then either broadcasts to the
 * sent-message receiver or rebuilds the unread notifications from a query of recent unread inbox
 * messages. State is shared through AppState and the default shared preferences, including the day
 * of the blocked count and the current message channel id.
 */
package app.mms.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.SmsMessage.MessageClass;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import co.caldeto.messenger.MessageNotificationReceiver;
import co.caldeto.messenger.SentMessageReceiver;
import co.caldeto.messenger.activity.BlocklistActivity;
import co.caldeto.messenger.activity.CarrierMessageActivity;
import co.caldeto.messenger.activity.ConversationActivity;
import co.caldeto.messenger.activity.MainActivity;

import app.cache.BlockedMessageCache;
import app.cache.MessageDao;
import app.cache.MessageDao2;
import app.contact.BlockedMessage;
import app.contact.Conversation;
import app.contact.ConversationDao.Properties2;
import app.contact.Message2;
import app.contact.MessageDao.MessageProperties;
import app.contact.lookup.ContactLookup;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.message.Item;
import app.model.ColorPreset;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.concurrent.Executors;

import th.com.sentsms.messenger.R;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * One shared logger for the whole receiver; exceptions are logged with an empty message, so
     * the stack trace carries all the detail.
     */
    static Logger log = LoggerFactory.getLogger("kite");

    static {
        // Touching the phone number library singleton in the static initializer builds it when the
        // class loads, before any message is handled.
        PhoneNumberUtil.getInstance();
        Executors.newScheduledThreadPool(1);
    }

    /**
     * Handles one broadcast delivery in a fixed order: optional app init, action filter and abort,
     * PDU decoding, then routing. Routing goes to the flash path, whitelist, exact blacklist,
     * blacklist patterns or the inbox, in that order. Any exception thrown after decoding starts
     * is caught below and only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The app-wide init runs only while the premium flag is unset, and it is given the
        // application context rather than the receiver's own context.
        if (!AppState.getPremiumUnlocked()) {
            MessengerUtils.initApp(context.getApplicationContext());
        }
        // Only two actions go on: SMS_RECEIVED while this app is not the default SMS app, and
        // SMS_DELIVER, which the platform sends only to the default SMS app. Any other action
        // returns here untouched.
        if ((intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") && !MessengerUtils.isDefaultSmsApp())
                || intent.getAction().equals("android.provider.Telephony.SMS_DELIVER")) {
            // Aborting the ordered broadcast keeps lower-priority receivers from getting this SMS.
            // It happens for every accepted message, before any blocklist decision is made.
            abortBroadcast();
        } else {
            return;
        }

        // Retrieve the sms message chunks from the intent
        Bundle bundle = intent.getExtras();
        // Stays null when the intent carries no extras, and then nothing is stored at all.
        SmsMessage[] sms = null;
        StringBuilder messageTextBuilder = new StringBuilder();
        if (bundle != null) {
            try {
                // A long SMS arrives as several PDUs in order. A bundle without "pdus" makes
                // pdus.length throw, and the generic catch logs it.
                Object[] pdus = (Object[]) bundle.get("pdus");
                // Worked out before decoding so that the SIM can later be matched to the message;
                // a null result only means the SIM serial may be left unset.
                Integer subscriptionId = getSubscriptionId(bundle);
                sms = new SmsMessage[pdus.length];
                MessageClass smsMessageClass = null;
                String senderAddress = null;
                // Each PDU body is appended in arrival order, so a three-part message yields the
                // full text in one string. Sender and class are taken from the first PDU that
                // gives a non-null value.
                for (int i = 0; i < sms.length; i++) {
                    sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    if (senderAddress == null) {
                        senderAddress = sms[i].getOriginatingAddress();
                    }
                    if (smsMessageClass == null) {
                        smsMessageClass = sms[i].getMessageClass();
                    }
                    messageTextBuilder.append(sms[i].getMessageBody());
                }
                String messageText = messageTextBuilder.toString();

                // Class 0 (flash) messages are only shown by the carrier message activity.
                if (MessageClass.CLASS_0.equals(smsMessageClass)) {
                    // The condition reduces to "KitKat or later and not the default SMS app". In
                    // that case the flash message is dropped. On older versions, or when this app
                    // is the default, the carrier message activity is started.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !MessengerUtils.isDefaultSmsApp())) {
                        return;
                    }
                    // The sender, text and arrival time travel as extras under short keys that the
                    // carrier message activity reads. A new task flag is required because the
                    // start comes from a receiver context, not an activity.
                    Intent carrierMessageIntent = new Intent(context, CarrierMessageActivity.class);
                    carrierMessageIntent.putExtra("madrs", senderAddress);
                    carrierMessageIntent.putExtra("mtxt", messageText);
                    carrierMessageIntent.putExtra("mdat", System.currentTimeMillis());
                    carrierMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(carrierMessageIntent);
                    return;
                }
                String sendingNumber = senderAddress;
                // Normalization runs on the raw sender before the null substitution below, so an
                // absent sender reaches it as null, not as an empty string.
                String normalizedPhoneNumber = AppUtils.normalizePhoneNumber(sendingNumber);
                // From here on senderAddress is never null, so the matches() calls in the pattern
                // loop and the stored blocked or inbox records get an empty string instead of
                // null.
                if (senderAddress == null) {
                    senderAddress = "";
                }
                // The order of checks matters. The whitelist wins over the blacklist, and exact
                // blacklist entries win over patterns. A whitelisted message is stored as any
                // unlisted one is.
                if (AppState.getWhitelistNumbers().containsKey(normalizedPhoneNumber)) {
                    // Whitelisted numbers go straight to the inbox
                    storeInbox(senderAddress, normalizedPhoneNumber, messageText, subscriptionId);
                    return;
                }
                // The map value is the custom display name and may be null. containsKey catches
                // entries stored with a null name, so those are still blocked, with a null name.
                String customName = (String) AppState.getBlacklistNumbers().get(normalizedPhoneNumber);
                if(customName != null || AppState.getBlacklistNumbers().containsKey(normalizedPhoneNumber)) {
                    saveAndNotify(senderAddress, customName, messageText);
                    return;
                }
                // Set only when a pattern matched and the message was already saved as blocked; it
                // makes the code skip inbox storage after the loop.
                boolean abort = false;
                // Each key is a regular expression that must match the whole normalized or received
                // number, as String.matches requires. The first matching pattern calls saveAndNotify,
                // so a number matching two patterns is saved and notified once. A malformed pattern
                // throws and ends up in the generic catch below.
                for(String regex : AppState.getBlacklistPatterns().keySet()) {
                    // A pattern is tried against both forms of the number. For example,
                    // "\\+?1800.*" matches "+18005551234" either raw or normalized, while a
                    // pattern without ".*" must equal the whole number.
                    if(normalizedPhoneNumber.matches(regex) || senderAddress.matches(regex)) {
                        abort = true;
                        // The pattern's map value is used as the blocked entry's display name,
                        // just as the exact blacklist uses its own value.
                        saveAndNotify(senderAddress, (String) AppState.getBlacklistPatterns().get(regex), messageText);
                        break;
                    }
                }

                if (abort) {
                    return;
                }
                // Reached only when the sender is neither whitelisted, blacklisted nor
                // pattern-matched.
                storeInbox(senderAddress, normalizedPhoneNumber, messageText, subscriptionId);

            } catch (SecurityException e) {
                // A missing permission is logged as a warning and everything else as an error. In
                // both cases the message handled at that point is neither stored nor shown.
                log.warn("", e);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Blocked path in three steps: abort the broadcast again, persist the message to the blocked
     * cache, then refresh the blocklist screen and update the daily-count notification.
     */
    private void saveAndNotify(String senderAddress, String customName, String messageText) {
        abortSms(senderAddress, messageText);
        storeBlocked(senderAddress, customName, messageText);
        notifyBlocked(customName, senderAddress);
    }
    /**
     * One fixed id for all blocked-message notifications, so each new block replaces the last
     * notification instead of stacking.
     */
    private static final int MESSAGES_BLOCKED_NOTIFICATION_ID = 3456346;

    /**
     * Builds a BlockedMessage stamped with the current time and saves it to the blocked cache. A
     * null text becomes an empty string, while a null name or number is stored as given.
     */
    public static void storeBlocked(String senderAddress, String customName, String messageText) {
        if(messageText == null) {
            messageText = "";
        }
        BlockedMessage blockedMessage = new BlockedMessage();
        blockedMessage.name = customName;
        blockedMessage.phoneNumber = senderAddress;
        blockedMessage.text = messageText;
        blockedMessage.date = new Date();
        BlockedMessageCache.getInstance().save(blockedMessage);
    }

    /**
     * Always broadcasts a refresh to the blocklist screen, even when the notification setting is
     * off. The notification itself is posted only when the config flag is on, on Ice Cream
     * Sandwich or later. Its title carries how many messages were blocked today.
     */
    public static void notifyBlocked(final String customName, final String senderAddress) {
        final Context context = AppState.getAppContext();
        Intent rflIntent = new Intent(BlocklistActivity.class.getName());
        rflIntent.putExtra("rfl",true);
        // The action is the blocklist activity's class name with a "rfl" flag, and it is sent
        // whether or not a notification follows.
        context.sendBroadcast(rflIntent);
        if (AppState.getConfigStore().notifyBlockedMessages && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(R.drawable.message_blocked_ticker);
            notificationBuilder.setAutoCancel(true);
            final Intent publicIntent = new Intent(context, BlocklistActivity.class);
            publicIntent.putExtra("stlt", true);
            // A random request code gives each notification its own PendingIntent, because
            // PendingIntent matching ignores extras. FLAG_UPDATE_CURRENT keeps the "stlt" extra
            // current should a code repeat.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, new Random().nextInt(1600000000), publicIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // "dfwnobmac" holds the start of the day the counter belongs to; 0 means the counter
            // has never been set.
            long millis = sharedPreferences.getLong("dfwnobmac",  0);
            long currentDate = MessengerUtils.getTodayStart().getTime();
            // When the stored day start differs from today's, the counter goes back to 0 before it
            // is incremented. For example, the first block after midnight resets the counter and
            // shows 1, and the next one that day shows 2.
            if(millis != currentDate) {
                // reset count per day
                sharedPreferences.edit().putInt("nobmft", 0).commit();
                sharedPreferences.edit().putLong("dfwnobmac", currentDate).commit();
            }
            int notifiedCount = sharedPreferences.getInt("nobmft", 0);
            notifiedCount++;
            // commit() writes synchronously, so the next call in this process reads the updated
            // count.
            sharedPreferences.edit().putInt("nobmft", notifiedCount).commit();
            notificationBuilder.setContentTitle(context.getString(R.string.messages_blocked_today, notifiedCount));
            notificationBuilder.setChannelId(MESSAGES_BLOCKED_NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.build();
            // On Oreo and later a notification posted to a channel that does not exist is not
            // shown, so the low-importance, silent, non-vibrating channel is created before
            // notify. Creating it again with the same id does not make a second channel.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(MESSAGES_BLOCKED_NOTIFICATION_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(false);
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
            manager.notify(MESSAGES_BLOCKED_NOTIFICATION_ID, notification);
        }
    }

    /**
     * The sender and text parameters are not read; the only effect is aborting the current ordered
     * broadcast.
     */
    private void abortSms(String senderAddress, String messageText) {
        abortBroadcast();
    }


    /**
     * Returns the subscription id that received the SMS, or null before Android 5.1, for a null
     * bundle, or when it cannot be worked out. A direct "subscription" int wins. Otherwise a SIM
     * slot index is read from the extras and mapped to the active subscription in that slot.
     */
    public static Integer getSubscriptionId(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return null;
        }
        // -1 is the "absent" marker, so a real subscription id of -1 could not be told apart from
        // a missing key.
        int subId = bundle.getInt("subscription", -1);
        if (subId != -1) {
            return subId;
        }
        int simSlot = -1;
        // try to get slot
        for (String key : bundle.keySet()) {
            switch (key) {
                case "slot":
                    simSlot = bundle.getInt("slot", -1);
                    break;
                case "simId":
                    simSlot = bundle.getInt("simId", -1);
                    break;
                case "simSlot":
                    simSlot = bundle.getInt("simSlot", -1);
                    break;
                case "slot_id":
                    simSlot = bundle.getInt("slot_id", -1);
                    break;
                case "simnum":
                    simSlot = bundle.getInt("simnum", -1);
                    break;
                case "slotId":
                    simSlot = bundle.getInt("slotId", -1);
                    break;
                case "slotIdx":
                    simSlot = bundle.getInt("slotIdx", -1);
                    break;
                default:
                    // Any other key that contains "slot" or "sim" is read as a String and parsed.
                    // For example, "sim_index"="1" gives slot 1. An int value under such a key
                    // makes getString return the "-1" default, which the value >= 0 check ignores,
                    // as does text that is not a number.
                    if (key.toLowerCase().contains("slot") || key.toLowerCase().contains("sim")) {
                        String slot = bundle.getString(key, "-1");
                        try {
                            Integer value = Integer.parseInt(slot);
                            if (value >= 0) {
                                simSlot = value;
                            }
                        } catch (Exception ignore) {

                        }
                    }
            }
        }
        // Mapping a slot to a subscription needs READ_PHONE_STATE. Without it, or without any
        // slot, the result is null even when a slot was found.
        if (simSlot != -1 && ContextCompat.checkSelfPermission(AppState.getAppContext(), "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            SubscriptionManager localSubscriptionManager = (SubscriptionManager)AppState.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            SubscriptionInfo subscriptionInfo = localSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(simSlot);
            if (subscriptionInfo == null) {
                return null;
            }
            return subscriptionInfo.getSubscriptionId();
        } else {
            return null;
        }
    }

    /**
     * Looks up the conversation by normalized number and reads only its id, unformatted number and
     * name. When several match, the first is used. Otherwise a new conversation is built from the
     * contact lookup, or from the raw address alone, and inserted.
     */
    public static Conversation findOrCreateConversation(String senderAddress, final String normalizedPhoneNumber) {
        // The query matches on the normalized number and fills in only the three listed columns,
        // so other fields of the returned conversation keep their defaults.
        ContactQuery contactQuery = new ContactQuery();
        contactQuery.number = normalizedPhoneNumber;
        contactQuery.names = new ArrayList<>();
        contactQuery.names.add(Properties2.conversationId.columnName);
        contactQuery.names.add(Properties2.phoneNumberWithoutFormattingCharacters.columnName);
        contactQuery.names.add(Properties2.contactName.columnName);
        Collection<Conversation> conversationList = MessageDao.getInstance().queryEntities(contactQuery);
        Conversation contact = null;
        if (conversationList.isEmpty()) {
            // When no conversation exists, a matching contact supplies the display number, name,
            // photo and version.
            final Item contactItem = ContactLookup.findContact(senderAddress, true);
            if (contactItem != null) {
                contact = new Conversation();
                contact.phoneNumber = contactItem.phoneNumber;
                contact.contactName = contactItem.title;
                contact.contactPhoto = contactItem.photo;
                contact.contactVersion = contactItem.version;
                // The normalized number is what the query above matches on, so later messages from
                // the same sender find this conversation. In both branches the save is
                // asynchronous and the new object is returned right away.
                contact.phoneNumberWithoutFormattingCharacters = normalizedPhoneNumber;
                MessageDao.getInstance().saveAsync(contact);
            } else {
                contact = new Conversation();
                contact.phoneNumber = senderAddress;
                contact.phoneNumberWithoutFormattingCharacters = normalizedPhoneNumber;
                MessageDao.getInstance().saveAsync(contact);
            }
        } else {
            contact = conversationList.iterator().next();
        }
        return contact;
    }

    /**
     * Stores an incoming message in the inbox and then alerts the UI. Steps: find or create the
     * conversation, build the message, tag the SIM, save it, then either notify the matching
     * conversation receiver or rebuild notifications. A refresh broadcast to the main screen is
     * always sent at the end.
     */
    private void storeInbox(String senderAddress, String normalizedPhoneNumber, String messageText, Integer subscriptionId) {
        // Find or create contact info
        Conversation contact = findOrCreateConversation(senderAddress, normalizedPhoneNumber);
        Message2 message = new Message2();
        // The conversation id, unformatted number and name are copied from the conversation, so
        // they are only as complete as the columns that the lookup query read.
        message.conversationId = contact.conversationId;
        message.phoneNumber = contact.phoneNumberWithoutFormattingCharacters;
        message.contactName = contact.contactName;
        message.text = messageText;
        message.type = FolderType.INBOX.value();
        // SMS arrives complete, so it is stored as delivered, unlike MMS, which can wait for a
        // download.
        message.status = DeliveryState.SUCCESS.getLabel();
        message.serviceType = MessageType.SMS.value();
        message.date = new Date();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(AppState.getAppContext(), "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            SubscriptionManager localSubscriptionManager = (SubscriptionManager)AppState.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subscriptionInfoList = localSubscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptionInfoList != null) {
                // With several active SIMs, the ICCID of the one whose id equals the receiving
                // subscription is used, and it stays null when none matches. With exactly one SIM,
                // its ICCID is used whatever the id. With none, or several and no id, the field is
                // left unset.
                if(subscriptionInfoList.size()>1 && subscriptionId != null) {
                    String serialNumber = null;
                    for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                        // The Integer is unboxed for the comparison; a null id cannot reach here
                        // because of the guard above.
                        if (subscriptionInfo.getSubscriptionId() == subscriptionId) {
                            serialNumber = subscriptionInfo.getIccId();
                            break;
                        }
                    }
                    message.simSerialNumber = serialNumber;
                } else if(subscriptionInfoList.size()==1) {
                    String serialNumber = subscriptionInfoList.get(0).getIccId();
                    message.simSerialNumber = serialNumber;
                }
            }
        }
        MessageDao2.getInstance().saveAsync(message);
        Context context = AppState.getAppContext();
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int loudMode = manager.getRingerMode();
        // When the message belongs to the conversation stored as AppState's last record id, no
        // system notification is built. A broadcast carries the message id and ringer cues for the
        // sent-message receiver instead.
        if (message.conversationId == AppState.getLastRecordId()) {
            Intent intent = new Intent(SentMessageReceiver.class.getName());
            intent.putExtra("mi",message.messageId);
            intent.putExtra("amtc",true);
            // Ringer mode decides the extras: normal adds "pns", vibrate adds "pv", and silent
            // adds neither. The main-screen broadcast below follows the same rule.
            if (loudMode == AudioManager.RINGER_MODE_NORMAL) {
                intent.putExtra("pns", true);
            } else if (loudMode == AudioManager.RINGER_MODE_VIBRATE) {
                intent.putExtra("pv", true);
            }
            context.sendBroadcast(intent);
        } else if (!contact.doNotShowNotifications) {
            // Reduces to "before KitKat, or this app is the default SMS app". Notification
            // failures are only logged, so the refresh broadcast below still goes out.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && MessengerUtils.isDefaultSmsApp())) {
                try {
                    showNotifications();
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        }

        // Sent in every case after storing, so the main screen can reload; it is not skipped when
        // a notification was shown.
        Intent rfmintent = new Intent(MainActivity.class.getName());
        rfmintent.putExtra("rfm",true);
        if (loudMode == AudioManager.RINGER_MODE_NORMAL) {
            rfmintent.putExtra("pns", true);
        } else if (loudMode == AudioManager.RINGER_MODE_VIBRATE) {
            rfmintent.putExtra("pv", true);
        }
        context.sendBroadcast(rfmintent);
    }

    /**
     * This string is also the shared preferences key under which the current message channel id is
     * stored.
     */
    private static final String MESSAGES_NOTIFICATION_CHANNEL_ID = "mcid";
    /**
     * Blocked notifications use a fixed channel id, unlike message notifications, whose channel id
     * changes on every rebuild.
     */
    private static final String MESSAGES_BLOCKED_NOTIFICATION_CHANNEL_ID = "3456346";
    /**
     * Id of the single or summary message notification. Grouped children use the ids that follow
     * it: 345768, 345769 and so on.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 345767;
    /**
     * Rebuilds all message notifications from the database, not just the newest message. The first
     * query result, the newest unread, decides the ticker, sound, lights colour and whether
     * anything is shown. It needs at least one result: an empty query makes next() throw.
     */
    public static void showNotifications() {
        Context context = AppState.getAppContext();
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int loudMode = manager.getRingerMode();
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        notificationBuilder.setSmallIcon(R.drawable.messenger_ticker);
        notificationBuilder.setAutoCancel(true);

        ContactSearch contactSearch = new ContactSearch();
        contactSearch.latestPerConversation = true;
        contactSearch.read = false;
        contactSearch.type = FolderType.INBOX;
        // Only unread inbox messages from the last 24 hours (86,400,000 ms) count, with one
        // message per conversation, newest first.
        contactSearch.since = new Date(System.currentTimeMillis() - 86400000L);
        contactSearch.newestFirst = true;
        contactSearch.names = new ArrayList<>();
        contactSearch.names.add(MessageProperties.messageId.columnName);
        contactSearch.names.add(MessageProperties.conversationId.columnName);
        contactSearch.names.add(MessageProperties.phoneNumberWithoutFormattingCharacters.columnName);
        contactSearch.names.add(MessageProperties.text.columnName);
        contactSearch.names.add(MessageProperties.serviceType.columnName);
        contactSearch.names.add(MessageProperties.status.columnName);
        contactSearch.names.add(MessageProperties.date.columnName);
        contactSearch.conversationQuery = new ContactQuery();
        contactSearch.conversationQuery.names = new ArrayList<>();
        contactSearch.conversationQuery.names.add(Properties2.conversationId.columnName);
        contactSearch.conversationQuery.names.add(Properties2.contactPhoto.columnName);
        contactSearch.conversationQuery.names.add(Properties2.color.columnName);
        contactSearch.conversationQuery.names.add(Properties2.contactName.columnName);
        contactSearch.conversationQuery.names.add(Properties2.phoneNumber.columnName);
        contactSearch.conversationQuery.names.add(Properties2.doNotShowNotifications.columnName);
        contactSearch.conversationQuery.names.add(Properties2.messageNotificationRingtone.columnName);
        Collection<Message2> results = MessageDao2.getInstance().queryMessages(contactSearch);
        Message2 firstUnreadMessage = results.iterator().next();
        Conversation conversation = firstUnreadMessage.thread;
        // A muted newest conversation stops the whole rebuild, even if other conversations have
        // unread messages.
        if (conversation.doNotShowNotifications) {
            return;
        }
        List<Message2> unreadMessages = new ArrayList<>(results);
        ListIterator<Message2> iterator = unreadMessages.listIterator();
        // Muted conversations are dropped, so unreadCount counts conversations that can be
        // notified, not all unread messages.
        while (iterator.hasNext()) {
            Message2 unreadMessage = iterator.next();
            Conversation conv = unreadMessage.thread;
            if (conv.doNotShowNotifications) {
                iterator.remove();
            }
        }
        int unreadCount = unreadMessages.size();
        String firstContactTitle = firstUnreadMessage.thread.contactName == null ? firstUnreadMessage.thread.phoneNumber : firstUnreadMessage.thread.contactName;
        String firstMessageText = firstUnreadMessage.text;
        // An MMS that is not yet downloaded shows a status text instead of its body: pending gives
        // "waiting", failed gives "could not be downloaded". Any other non-success status keeps
        // the stored text.
        if (MessageType.MMS.value().equals(firstUnreadMessage.serviceType) && !DeliveryState.SUCCESS.getLabel().equals(firstUnreadMessage.status)) {
            if (DeliveryState.PENDING.getLabel().equals(firstUnreadMessage.status)) {
                firstMessageText = context.getString(R.string.waiting_to_be_downloaded);
            } else if (DeliveryState.FAILED.getLabel().equals(firstUnreadMessage.status)) {
                firstMessageText = context.getString(R.string.could_not_be_downloaded);
            }
        }
        Spannable titleText = new SpannableStringBuilder(firstContactTitle + ": " + firstMessageText);
        // The bold span covers the title plus the colon. For example, "Ann: hi" bolds indices 0 to
        // 4, which is "Ann:".
        titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, firstContactTitle.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        notificationBuilder.setTicker(titleText);

        List<Long> messageIds = new ArrayList<>();
        List<NotificationCompat.Builder> builders = new ArrayList<>();
        // A single notifiable conversation gets one rich notification with mark-as-read and reply
        // on Nougat and later. Otherwise a group summary plus one child per message is built.
        if (unreadCount == 1) {
            messageIds.add(firstUnreadMessage.messageId);
            buildMessageView(firstUnreadMessage, MESSAGE_NOTIFICATION_ID, notificationBuilder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                addMarkAsRead(messageIds, MESSAGE_NOTIFICATION_ID,    notificationBuilder, context);
                addReplyAction(firstUnreadMessage, MESSAGE_NOTIFICATION_ID,    notificationBuilder,context);
            }
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            // The summary opens the main screen rather than one conversation; the random request
            // code keeps its PendingIntent separate from the others.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, new Random().nextInt(1600000000), intent, PendingIntent.FLAG_UPDATE_CURRENT));

            notificationBuilder.setSmallIcon(R.drawable.message_group_ticker);
            NotificationCompat.InboxStyle messageStyle = new NotificationCompat.InboxStyle();
            SpannableStringBuilder strBuilder = new SpannableStringBuilder();

            int count = 0;
            for (Message2 message: unreadMessages) {
                if (message.thread.doNotShowNotifications) {
                    continue;
                }
                NotificationCompat.Builder innerNotificationBuilder = new NotificationCompat.Builder(context);
                innerNotificationBuilder.setSmallIcon(R.drawable.messenger_ticker);
                innerNotificationBuilder.setGroup("mnotg");
                // GROUP_ALERT_SUMMARY lets only the summary make sound or vibrate, so posting
                // several children does not alert once per child.
                innerNotificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);

                // count is incremented here, so the first child gets MESSAGE_NOTIFICATION_ID + 1.
                // The post loop at the end uses the same formula with the list index, so the ids
                // line up.
                final int individualNotificationId = MESSAGE_NOTIFICATION_ID + 1 + count++;
                buildMessageView(message, individualNotificationId, innerNotificationBuilder);
                // Sort keys are the ids as strings, which keeps children in query order (newest
                // first) as long as the ids have the same number of digits.
                innerNotificationBuilder.setSortKey("" + individualNotificationId);
                List<Long> idList = new ArrayList<>();
                idList.add(message.messageId);
                addMarkAsRead(idList, individualNotificationId, innerNotificationBuilder, context);
                addReplyAction(message, individualNotificationId, innerNotificationBuilder, context);
                builders.add(innerNotificationBuilder);


                String innerMessageText = message.text;
                if (MessageType.MMS.value().equals(message.serviceType) && !DeliveryState.SUCCESS.getLabel().equals(message.status)) {
                    if (DeliveryState.PENDING.getLabel().equals(message.status)) {
                        innerMessageText = context.getString(R.string.waiting_to_be_downloaded);
                    } else if (DeliveryState.FAILED.getLabel().equals(message.status)) {
                        innerMessageText = context.getString(R.string.could_not_be_downloaded);
                    }
                }
                String innerContactTitle = message.thread.contactName == null ? message.thread.phoneNumber : message.thread.contactName;
                String messageLine = String.format("%s: %s", innerContactTitle, innerMessageText);
                Spannable messageLineSpannable = new SpannableStringBuilder(messageLine);
                // The bold span ends at the first colon, so a contact title that itself holds a
                // colon is only bold up to that colon.
                messageLineSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, messageLine.indexOf(":") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageStyle.addLine(messageLineSpannable);
                // Because count was already incremented, the first line has count 1 and gets no
                // separator. Later lines are joined with ", ", for example "Ann: hi, Bob: ok".
                if (count > 1) strBuilder.append(", ");
                strBuilder.append(messageLineSpannable);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    innerNotificationBuilder.setContentTitle(innerContactTitle);
                    innerNotificationBuilder.setContentText(innerMessageText);
                }

                messageIds.add(message.messageId);
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Stores how many child notifications were posted in this rebuild under "nognc".
            sharedPreferences.edit().putInt("nognc", count).commit();


            // Before Nougat the summary is the only readable view, so it shows the inbox-style
            // list and a mark-all-read action for every id. From Nougat on the system shows the
            // children, and the summary only carries a count as subtext.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                notificationBuilder.setContentTitle(context.getString(R.string.new_message_with_number, unreadCount));
                notificationBuilder.setContentText(strBuilder);
                messageStyle.setBigContentTitle(context.getString(R.string.new_message_with_number, unreadCount));
                notificationBuilder.setStyle(messageStyle);
                addMarkAsRead(messageIds, MESSAGE_NOTIFICATION_ID, notificationBuilder, context);
            } else {
                notificationBuilder.setSubText(context.getString(R.string.new_message_with_number, unreadCount));
            }


            notificationBuilder.setGroup("mnotg");
            notificationBuilder.setGroupSummary(true);

        }

        // Before Oreo the sound goes on the notification itself and only in normal ringer mode.
        // The conversation ringtone comes first, then the app-wide setting, then the system
        // default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (loudMode == AudioManager.RINGER_MODE_NORMAL) {
                String notificationRingtone = conversation.messageNotificationRingtone;
                if (notificationRingtone != null) {
                    notificationBuilder.setSound(Uri.parse(notificationRingtone));
                } else if (AppState.getConfigStore().notificationRingtone != null) {
                    notificationBuilder.setSound(Uri.parse(AppState.getConfigStore().notificationRingtone));
                } else {
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
            }
        }
        notificationBuilder.setVibrate(new long[] {0, 999});
        // The conversation's own colour is used for the LED when set, otherwise the theme colour;
        // the light blinks 999 ms on and 9 ms off.
        ColorPreset color = conversation.color != null ? AppUtils.findByValue(ColorPreset.values(), conversation.color) : AppState.getThemeColor();
        notificationBuilder.setLights(color.getColorValue(), 999, 9);

        // Sound is fixed on an Oreo channel once it is created, so every rebuild deletes the
        // previous channel and creates a new one with a random id. The sound then follows the
        // current ringer mode and the ringtone choice. The new id is saved so the next rebuild can
        // delete it.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String oldChannelId = sharedPreferences.getString(MESSAGES_NOTIFICATION_CHANNEL_ID, null);
            if(oldChannelId != null) {
                notificationManager.deleteNotificationChannel(oldChannelId);;
            }
            String newChannelId = new Random().nextLong() +"";
            NotificationChannel channel = new NotificationChannel(newChannelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            // Silent mode clears the channel sound. In normal mode the ringtone order is the same
            // as before Oreo. Vibrate mode sets no sound at all.
            if(loudMode == AudioManager.RINGER_MODE_SILENT) {
                channel.setSound(null, null);
            } else if(loudMode == AudioManager.RINGER_MODE_NORMAL) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                String notificationRingtone = conversation.messageNotificationRingtone;
                if (notificationRingtone != null) {
                    channel.setSound(Uri.parse(notificationRingtone), audioAttributes);
                } else if (AppState.getConfigStore().notificationRingtone != null) {
                    channel.setSound(Uri.parse(AppState.getConfigStore().notificationRingtone), audioAttributes);
                } else {
                    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                }
            }
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(newChannelId);
            // Children must be moved to the new channel too, or they would be posted to the
            // deleted one.
            for (NotificationCompat.Builder builder : builders) {
                builder.setChannelId(newChannelId);
            }
            sharedPreferences.edit().putString(MESSAGES_NOTIFICATION_CHANNEL_ID, newChannelId).commit();
        }

        // Children are posted before the summary, each under its computed id.
        for (int i = 0; i < builders.size(); i++) {
            notificationManager.notify(MESSAGE_NOTIFICATION_ID + 1 + i, builders.get(i).build());
        }
        notificationManager.notify(MESSAGE_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Fills the builder's content with a custom RemoteViews card for one message. The card shows
     * the title, text, an avatar and, before Nougat, the time. Tapping it opens the conversation
     * with the message, conversation and notification ids as extras.
     */
    private static void buildMessageView(Message2 message, int notificationID, NotificationCompat.Builder notificationBuilder) {
        Context context = AppState.getAppContext();
        int layoutID = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? R.layout.message_item_notification_pre_nougat : R.layout.message_item_notification;

        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("mi", message.messageId);
        intent.putExtra("coni", message.conversationId);
        intent.putExtra("notid", notificationID);
        intent.putExtra("sa", true);

        // Random request codes keep each message's PendingIntent apart, since extras alone do not
        // make PendingIntents distinct.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(1600000000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String contactTitle = message.thread.contactName == null ? message.thread.phoneNumber : message.thread.contactName;

        RemoteViews remoteView = new RemoteViews(context.getPackageName(), layoutID);
        remoteView.setTextViewText(R.id.name_or_address_textview, contactTitle);
        remoteView.setTextViewText(R.id.message_textview, message.text);
        remoteView.setOnClickPendingIntent(R.id.root_layout, pendingIntent);

        if (message.thread.contactPhoto != null) {
            byte[] contactPhoto = message.thread.contactPhoto;
            // A stored contact photo is decoded at the avatar dimension size and cropped into a
            // circle, and the mnemonic letter is cleared.
            Bitmap bitmap = AppUtils.decodeSampledBitmap(contactPhoto, context.getResources().getDimension(R.dimen.contact_image_size), context.getResources().getDimension(R.dimen.contact_image_size));
            remoteView.setImageViewBitmap(R.id.contact_picture_imageview, AppUtils.toCircleBitmap(bitmap));
            remoteView.setTextViewText(R.id.contact_mnemonic_textview, "");
        } else {
            ColorPreset colorPreset = message.thread.color == null ? AppState.getThemeColor() : AppUtils.findByValue(ColorPreset.values(), message.thread.color);
            Resources res = context.getResources();
            Drawable circleBackground = ResourcesCompat.getDrawable(res, R.drawable.inbox_contact_circle_background, null);
            // mutate() gives this drawable its own state, so the colour filter does not change the
            // shared circle drawable used elsewhere.
            circleBackground.mutate();
            circleBackground.setColorFilter(MessengerUtils.getAvatarColorForMode(colorPreset, ThemeMode.LIGHT), PorterDuff.Mode.SRC_ATOP);
            // Without a photo, a 36 dp square bitmap holds the tinted circle, and the
            // conversation's avatar letter is drawn over it through the text view.
            Bitmap b = Bitmap.createBitmap((int) AppUtils.dpToPx(36.0f, context), (int) AppUtils.dpToPx(36.0f, context), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            circleBackground.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            circleBackground.draw(canvas);
            remoteView.setImageViewBitmap(R.id.contact_picture_imageview, b);
            remoteView.setTextViewText(R.id.contact_mnemonic_textview, MessengerUtils.getAvatarLetter(message.thread));
        }

        // From Nougat on, the custom view is wrapped by DecoratedCustomViewStyle. Before Nougat
        // the view is used as is, with the time filled in from the message date in 24-hour or
        // 12-hour format.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteView);
        } else {
            DateFormat timeFormat = AppUtils.is24HourFormat() ? new SimpleDateFormat("H:mm") : new SimpleDateFormat("h:mm a");
            remoteView.setTextViewText(R.id.date_time_textview, timeFormat.format(message.date));
            notificationBuilder.setCustomContentView(remoteView);
        }
    }


    /**
     * Adds a "mark as read" action that broadcasts action "mmara" to the notification receiver. It
     * carries the ids as a long[] under "mia" and the notification id under "notid". An empty
     * collection yields an empty array.
     */
    private static void addMarkAsRead(Collection<Long> messageIds, int tag, NotificationCompat.Builder notificationBuilder, Context context) {
        Intent markAsReadIntent = new Intent(context, MessageNotificationReceiver.class);
        markAsReadIntent.setAction("mmara");

        long[] data = new long[messageIds.size()];
        int i = 0;
        for (long messageId : messageIds) {
            data[i++] = messageId;
        }
        markAsReadIntent.putExtra("mia",data);
        markAsReadIntent.putExtra("notid",tag);
        // Flag 0 creates a new PendingIntent or returns a matching one; the random request code
        // makes each action's PendingIntent its own.
        PendingIntent markAsReadPendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(1600000000), markAsReadIntent, 0);
        String actionTitle = context.getString(R.string.mark_as_read);
        notificationBuilder.addAction(R.drawable.transparent_drawable, actionTitle, markAsReadPendingIntent);
    }

    /**
     * Adds an inline reply action, but only on Nougat or later and only when the conversation's
     * number passes the phone-number check. Otherwise the builder is left unchanged.
     */
    private static void addReplyAction(Message2 firstUnreadMessage, int notificationID, NotificationCompat.Builder notificationBuilder, Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        if (!AppUtils.isPhoneNumber(firstUnreadMessage.thread.phoneNumber)) {
            return;
        }

        Intent replyIntent = new Intent(context, MessageNotificationReceiver.class);
        replyIntent.setAction("rpla");
        replyIntent.putExtra("coni", firstUnreadMessage.conversationId);
        replyIntent.putExtra("mi", firstUnreadMessage.messageId);
        // The SIM serial of the incoming message is passed on, so the reply can be tied to the
        // same SIM; it may be null.
        replyIntent.putExtra("ssn", firstUnreadMessage.simSerialNumber);
        replyIntent.putExtra("notid",notificationID);
        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(1600000000), replyIntent, 0);
        String replyTitle = context.getString(R.string.reply);
        // The text typed into the notification is returned under the "rtxt" result key of the
        // reply broadcast.
        RemoteInput.Builder remoteInput = new RemoteInput.Builder("rtxt");
        remoteInput.setLabel(replyTitle);
        NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(R.drawable.send, replyTitle, replyPendingIntent);
        builder.addRemoteInput(remoteInput.build());
        // Allows the system to offer generated reply suggestions alongside free text.
        builder.setAllowGeneratedReplies(true);
        notificationBuilder.addAction(builder.build());
    }
}
