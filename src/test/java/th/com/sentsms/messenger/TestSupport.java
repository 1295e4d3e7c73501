package th.com.sentsms.messenger;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.cache.EntityCache;
import app.settings.AppState;
import app.util.MessengerUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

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
        drain();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("dmpps", true).putBoolean("smfas", true).putBoolean("csds", true).commit();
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

    /** Waits until the app's background executor has run all it was handed. */
    public static void drain() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MessengerUtils.getExecutor();
        for (int i = 0; i < 400; i++) {
            idle();
            if (pool.getCompletedTaskCount() == pool.getTaskCount()) {
                idle();
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("background work did not finish");
    }
}
