/*
 * Collects every SMS and then every MMS from the Telephony providers into one list of
 * SystemMessage objects, without filtering or sorting. SMS rows map column by column. Each MMS row
 * needs two more queries: one on its addr table for the address and one on the part table for body
 * text and attachment bytes. toBox and toStatus translate the provider's codes into the app enums.
 * Subscription ids are read only from API 22 on, where those columns exist.
 */
package app.contact.lookup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import app.model.SystemMessageBox;
import app.model.SystemMessageStatus;
import app.provider.model.SystemMessage;
import app.provider.model.SystemMms;
import app.provider.model.SystemMmsPart;
import app.provider.model.SystemSms;
import app.provider.query.MessageQuery;
import app.settings.AppState;
import app.util.AppUtils;

/**
 * Reads the messages of the system SMS and MMS providers. A missing provider gives no messages.
 */
public class MessageLoader {

    public static Collection<SystemMessage> loadMessages(final MessageQuery query) {
        final List<SystemMessage> messages = new ArrayList<>();
        final ContentResolver resolver = AppState.getAppContext().getContentResolver();
        // The same flag decides whether the subscription column is requested and whether it is
        // read, so the projection and the indexes always agree.
        final boolean withSubscription = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;

        // The list order gives the cursor indexes 0 to 6 used below. The optional subscription
        // column must stay last so the other indexes do not shift.
        final List<String> smsColumns = new ArrayList<>();
        smsColumns.add(Telephony.Sms.ADDRESS);
        smsColumns.add(Telephony.Sms.BODY);
        smsColumns.add(Telephony.Sms.TYPE);
        smsColumns.add(Telephony.Sms.STATUS);
        smsColumns.add(Telephony.Sms.READ);
        smsColumns.add(Telephony.Sms.DATE);
        if (withSubscription) {
            smsColumns.add(Telephony.Sms.SUBSCRIPTION_ID);
        }
        // No selection and no sort order, so all SMS come back in the provider's default order. A
        // null cursor skips SMS, but MMS are still read.
        final Cursor sms = resolver.query(Telephony.Sms.CONTENT_URI, smsColumns.toArray(new String[0]), null, null, null);
        if (sms != null) {
            try {
                while (sms.moveToNext()) {
                    final SystemSms message = new SystemSms();
                    message.address = sms.getString(0);
                    message.body = sms.getString(1);
                    message.box = toBox(sms.getInt(2));
                    // A null status column becomes -1, which toStatus maps to NONE.
                    message.status = toStatus(sms.isNull(3) ? -1 : sms.getInt(3));
                    message.read = sms.getInt(4) != 0;
                    // SMS dates are already in milliseconds, unlike the MMS dates below.
                    message.date = new Date(sms.getLong(5));
                    // subscriptionId stays unset when the column is null.
                    if (withSubscription && !sms.isNull(6)) {
                        message.subscriptionId = sms.getInt(6);
                    }
                    messages.add(message);
                }
            } finally {
                sms.close();
            }
        }

        final List<String> mmsColumns = new ArrayList<>();
        mmsColumns.add(Telephony.Mms._ID);
        mmsColumns.add(Telephony.Mms.MESSAGE_BOX);
        mmsColumns.add(Telephony.Mms.READ);
        mmsColumns.add(Telephony.Mms.DATE);
        if (withSubscription) {
            mmsColumns.add(Telephony.Mms.SUBSCRIPTION_ID);
        }
        final Cursor mms = resolver.query(Telephony.Mms.CONTENT_URI, mmsColumns.toArray(new String[0]), null, null, null);
        if (mms != null) {
            try {
                while (mms.moveToNext()) {
                    final SystemMms message = new SystemMms();
                    // The row id keys the addr and part look-ups made for this message.
                    final long id = mms.getLong(0);
                    message.box = toBox(mms.getInt(1));
                    // MMS rows carry no delivery status of their own; the box tells it.
                    message.status = SystemMessageBox.OUTBOX.equals(message.box) ? SystemMessageStatus.PENDING
                            : SystemMessageBox.FAILED.equals(message.box) ? SystemMessageStatus.FAILED : SystemMessageStatus.NONE;
                    message.read = mms.getInt(2) != 0;
                    // The MMS provider stores seconds.
                    message.date = new Date(mms.getLong(3) * 1000L);
                    if (withSubscription && !mms.isNull(4)) {
                        message.subscriptionId = mms.getInt(4);
                    }
                    // Only inbox messages look up the sender. Sent, draft, outbox, failed and
                    // unknown (null) boxes take the first recipient.
                    message.address = loadMmsAddress(resolver, id, SystemMessageBox.INBOX.equals(message.box));
                    // Fills body and parts directly on this message object.
                    loadMmsParts(resolver, id, message);
                    messages.add(message);
                }
            } finally {
                mms.close();
            }
        }
        return messages;
    }

    /**
     * The sender (PDU header FROM, 137) of a received MMS, else the first recipient (TO, 151).
     */
    private static String loadMmsAddress(final ContentResolver resolver, final long id, final boolean incoming) {
        // Reads the addr rows of this one MMS, with the header type code bound as a string
        // argument.
        final Cursor cursor = resolver.query(Uri.parse("content://mms/" + id + "/addr"),
                new String[] { Telephony.Mms.Addr.ADDRESS }, Telephony.Mms.Addr.TYPE + "=?",
                new String[] { incoming ? "137" : "151" }, null);
        if (cursor == null) {
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                final String address = cursor.getString(0);
                // The placeholder "insert-address-token" is skipped so a later row can be used; if
                // only the placeholder exists, the result is null.
                if (address != null && !"insert-address-token".equals(address)) {
                    return address;
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Plain text parts make the body; SMIL layout parts are skipped; every other part becomes an
     * attachment with its bytes.
     */
    private static void loadMmsParts(final ContentResolver resolver, final long id, final SystemMms message) {
        // All parts of one message via MSG_ID. The projection gives indexes 0 id, 1 content type,
        // 2 file name, 3 name, 4 text.
        final Cursor cursor = resolver.query(Uri.parse("content://mms/part"),
                new String[] { Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.FILENAME,
                        Telephony.Mms.Part.NAME, Telephony.Mms.Part.TEXT },
                Telephony.Mms.Part.MSG_ID + "=?", new String[] { String.valueOf(id) }, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                final String mimeType = cursor.getString(1);
                if ("text/plain".equals(mimeType)) {
                    final String text = cursor.getString(4);
                    if (text != null) {
                        // Several text parts are joined with newlines in cursor order: "Hi" then
                        // "there" gives "Hi\nthere".
                        message.body = message.body == null ? text : message.body + "\n" + text;
                    }
                } else if (mimeType != null && !"application/smil".equals(mimeType)) {
                    final SystemMmsPart part = new SystemMmsPart();
                    part.mimeType = mimeType;
                    // FILENAME is used when present, else NAME; both can be null.
                    part.fileName = cursor.getString(2) != null ? cursor.getString(2) : cursor.getString(3);
                    try {
                        // The bytes come from the part's own URI. A RuntimeException drops just
                        // this part and moves on to the next.
                        part.data = AppUtils.readUriBytes(Uri.parse("content://mms/part/" + cursor.getLong(0)));
                    } catch (RuntimeException e) {
                        continue;
                    }
                    message.parts.add(part);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Provider box codes: 1 inbox, 2 sent, 3 draft, 4 outbox, 5 failed, 6 queued (an outbox).
     */
    private static SystemMessageBox toBox(final int type) {
        // Unknown codes give null. The callers compare with CONSTANT.equals(box), so a null box
        // matches no case.
        switch (type) {
            case 1:
                return SystemMessageBox.INBOX;
            case 2:
                return SystemMessageBox.SENT;
            case 3:
                return SystemMessageBox.DRAFT;
            case 4:
            case 6:
                return SystemMessageBox.OUTBOX;
            case 5:
                return SystemMessageBox.FAILED;
            default:
                return null;
        }
    }

    /**
     * SMS status (TP-Status): -1 none, 0 complete, 1-31 other completions, 32-63 pending, 64 and
     * up failed.
     */
    private static SystemMessageStatus toStatus(final int status) {
        // Traced: null column (-1) gives NONE, 0 gives SENT, 5 gives SENT2, 32 gives PENDING, 64
        // gives FAILED.
        if (status < 0) {
            return SystemMessageStatus.NONE;
        }
        if (status == 0) {
            return SystemMessageStatus.SENT;
        }
        if (status < 32) {
            return SystemMessageStatus.SENT2;
        }
        return status < 64 ? SystemMessageStatus.PENDING : SystemMessageStatus.FAILED;
    }
}
