/*
 * Shared helpers for the Robolectric tests. setUp prepares the simulated host and the app's static
 * state before each test; idle and drain wait for the main looper and the app's background
 * executor. The other helpers read results back from the database, the window manager and toasts,
 * or build inputs: SMS-DELIVER PDUs, a registered SMS service and a query-only content provider.
 * setUp drains leftover background work first, so a task from an earlier test cannot write into
 * the state reset for the next one.
 */
package th.com.sentsms.messenger;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import app.cache.MessageDao;
import app.cache.MessageDao2;
import app.contact.Conversation;
import app.contact.Message2;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;

import app.cache.EntityCache;
import app.settings.AppState;
import app.util.MessengerUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host as after a finished first run: the permissions granted, the app the default SMS
 * app, the first-run screens passed; and starts each test on a fresh database.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application setUp() {
        // Drained first, so a task left from the previous test cannot run against the state reset
        // below.
        drain();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // Written with commit rather than apply, so the three flags are on disk before any
        // activity the test starts reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("dmpps", true).putBoolean("smfas", true).putBoolean("csds", true).commit();
        // AppState is static and outlives a single test, so every setting a test may change is put
        // back to its starting value here.
        AppState.setAppContext(app);
        AppState.setPremiumUnlocked(false);
        AppState.setAdsDisabled(false);
        AppState.setFontTypeface(null);
        AppState.setLastRecordId(-1);
        EntityCache.initializeCaches(app);
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the app's background executor has run all it was handed. The counts must agree on
     * two looks in a row: a task just taken from the queue by a worker, not yet marked active, is
     * briefly in neither count.
     */
    public static void drain() {
        // The cast requires the executor to be a ThreadPoolExecutor for its task counts; any other
        // executor fails the test with a ClassCastException.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MessengerUtils.getExecutor();
        boolean settled = false;
        // At most 400 rounds of 25 ms, about ten seconds of sleeping, before the test fails.
        for (int i = 0; i < 400; i++) {
            // Idling each round runs work the tasks posted back to the main thread, which may hand
            // the executor new tasks and raise getTaskCount again.
            idle();
            if (pool.getCompletedTaskCount() == pool.getTaskCount()) {
                if (settled) {
                    // One last idle runs whatever the finished tasks posted to the main thread.
                    idle();
                    return;
                }
                settled = true;
            } else {
                settled = false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("background work did not finish");
    }

    /** The text of the latest toast. */
    static String toast() {
        // Assumes the latest toast carries a view group whose first child is a TextView; if no
        // toast was shown, or its view is built otherwise, this throws.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    static Conversation stored(Conversation c) {
        ContactQuery q = new ContactQuery();
        q.conversationId = c.conversationId;
        // Takes the first match for the conversation id; if the conversation is not stored, next()
        // throws NoSuchElementException.
        return MessageDao.getInstance().queryEntities(q).iterator().next();
    }

    static Collection<Message2> messages(Conversation c, Boolean trashed) {
        ContactSearch s = new ContactSearch();
        s.conversationId = c.conversationId;
        s.deleted = trashed;
        return MessageDao2.getInstance().queryMessages(s);
    }

    /** The root views of the shown windows, the latest first. */
    static View[] roots() {
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        // The window manager lists roots oldest first; filling the array from its end reverses
        // that, so names for [main, dialog] give views [dialog root, main root].
        String[] names = g.getViewRootNames();
        View[] views = new View[names.length];
        for (int i = 0; i < names.length; i++) {
            views[names.length - 1 - i] = g.getRootView(names[i]);
        }
        return views;
    }

    static View byId(int id) {
        // Searches the newest window first, so a dialog's view wins over one with the same id
        // behind it; hidden matches are skipped.
        for (View r : roots()) {
            View v = r.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        throw new AssertionError("no view " + id);
    }

    /** The colour that a row's state-list background shows in the row's present state. */
    static int shownColor(View row) {
        return ((GradientDrawable) row.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    static View find(View v, String text) {
        // Depth-first in child order, with an exact match on the whole text; isShown also checks
        // ancestors, so nothing inside a hidden group can match. Returns null when there is no
        // match.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** A 3GPP SMS-DELIVER PDU as the radio hands it over (UCS2 body, optional concatenation header). */
    static byte[] pdu(String from, String text, boolean flash, int ref, int total, int seq) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                                   // no SMSC address
        out.write(total > 1 ? 0x44 : 0x04);                // SMS-DELIVER, user data header flag
        boolean international = from.startsWith("+");
        from = from.replace("+", "");
        // The address length counts digits, not bytes, once any leading + is removed: +15550101
        // gives 8.
        out.write(from.length());
        out.write(international ? 0x91 : 0x81);
        // Digits are packed two to a byte, low nibble first, and an odd count pads the last high
        // nibble with F: 5550101 gives 0x55, 0x05, 0x01, 0xF1. Only digits are expected after an
        // optional leading +.
        for (int i = 0; i < from.length(); i += 2) {
            int lo = from.charAt(i) - '0';
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write((hi << 4) | lo);
        }
        out.write(0x00);                                   // protocol identifier
        out.write(flash ? 0x18 : 0x08);                    // UCS2, class 0 when flash
        byte[] scts = {0x52, 0x21, 0x51, 0x01, 0x03, 0x00, 0x00};
        out.write(scts, 0, scts.length);
        // UCS2 as big-endian UTF-16, two bytes per character, so "hi" gives four bytes.
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        // The header bytes are its length 5, then element 0 with length 3, then the reference, the
        // part count and this part's number; ref, total and seq each keep only their low 8 bits.
        byte[] udh = total > 1 ? new byte[] {5, 0, 3, (byte) ref, (byte) total, (byte) seq} : new byte[0];
        // With UCS2 the user-data length counts octets, header included, and is written as one
        // byte; texts must stay within 127 characters, or 124 with the header, for the count to
        // fit.
        out.write(udh.length + body.length);
        out.write(udh, 0, udh.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** Registers the phone's SMS service: SmsManager.divideMessage asks it for the preferred subscription. */
    static void addSmsService() {
        // Registered under the name isms with ISms as its interface; SmsService answers only the
        // preferred-subscription call.
        ShadowServiceManager.addBinderService("isms", ISms.class, new SmsService());
    }

    public static class SmsService implements IInterface {
        public int getPreferredSmsSubscription() {
            return 1;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /** A phone provider that only answers queries. */
    public abstract static class Provider extends ContentProvider {
        /**
         * Subclasses supply query and anything else they need; every write here does nothing and
         * reports no rows changed.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
