package th.com.sentsms.messenger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingHelper;
import app.cache.SettingsStore;
import app.contact.MmsMessage;
import app.model.PrefKey;
import app.model.ServerConfig;
import app.model.ThemeMode;
import app.server.StandInServer;
import app.settings.AppState;
import app.util.MessengerUtils;
import co.caldeto.messenger.activity.AboutActivity;
import co.caldeto.messenger.activity.MainActivity;
import co.caldeto.messenger.activity.MoreAppsActivity;
import co.caldeto.messenger.activity.PremiumActivity;
import co.caldeto.messenger.activity.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, about, share, rate, update check, more apps, premium. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Started only by the update test and null in all the others.
     */
    private StandInServer server;
    /**
     * The static host is overwritten by the update test, so it is saved here and put back
     * afterwards.
     */
    private String savedHost;

    @Before
    public void setUp() {
        app = TestSupport.setUp();
        savedHost = ServerConfig.serverHost;
        // a store that opens market:// links
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        // The store activity is registered for one specific search link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=kite")), store);
    }

    @After
    public void tearDown() {
        ServerConfig.serverHost = savedHost;
        if (server != null) {
            server.stop();
        }
        clearTestPurchases();
    }

    /** Forgets the purchases a test recorded, so later tests meet the unpaid stand-in again. */
    static void clearTestPurchases() {
        try {
            // Reaches the private static field testPurchases by name. If the field is renamed or
            // the cast fails, the test fails with an AssertionError instead of quietly leaving
            // purchases behind.
            java.lang.reflect.Field f = BillingHelper.class.getDeclaredField("testPurchases");
            f.setAccessible(true);
            ((java.util.Set<?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets startup work scheduled by MainActivity run before the caller looks at
        // dialogs or menus.
        TestSupport.idle();
        return main;
    }

    /** Opens the main menu and clicks the item with this caption; false when the item is not there. */
    static boolean clickMenu(MainActivity main, int captionRes) {
        main.findViewById(R.id.menu_view).performClick();
        TestSupport.idle();
        // Searches the most recent popup window, which is where the menu opens.
        View item = findText(latestPopupContent(), main.getString(captionRes));
        if (item == null) {
            // A second click closes the menu again, so the next call starts from a closed menu.
            main.findViewById(R.id.menu_view).performClick();
            return false;
        }
        // The caption is often a plain TextView inside a clickable row. The loop climbs parents
        // until it reaches the view that has the click listener.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        TestSupport.idle();
        return true;
    }

    static View latestPopupContent() {
        // Reads the most recent PopupWindow through the application's shadow.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text has the same
     * characters as text, or null.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Building from the started intent keeps its extras, so the new activity sees what the
        // caller passed.
        ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        TestSupport.idle();
        return c;
    }

    static void clickRadioItem(Dialog dialog, String label) {
        RecyclerView list = dialog.findViewById(R.id.items_dialog_listview);
        // Measuring with 0 gives unspecified specs. The layout then uses a 1000 by 3000 box, tall
        // enough to create every row of these short lists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        View row = findText(list, label);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Some choice dialogs close when a row is picked and others wait for OK, which is pressed
        // only if the dialog is still showing.
        if (dialog.isShowing()) {
            dialog.findViewById(R.id.ok_button).performClick();
        }
        TestSupport.idle();
    }

    @Test
    public void themeAndAppearanceAreSavedAndAppliedAfterRestart() {
        MainActivity main = startMain();
        assertTrue(clickMenu(main, R.string.settings));
        ActivityController<SettingsActivity> c = startNext(main, SettingsActivity.class);
        SettingsActivity settings = c.get();

        // A single click on the night-mode row turns dark mode on.
        settings.findViewById(PrefKey.NIGHT_MODE.getViewId()).performClick();
        settings.findViewById(PrefKey.FONT_SIZE.getViewId()).performClick();
        TestSupport.idle();
        Dialog sizeDialog = ShadowDialog.getLatestDialog();
        ((SeekBar) sizeDialog.findViewById(R.id.font_size_seekbar)).setProgress(10);
        sizeDialog.findViewById(R.id.ok_button).performClick();
        assertEquals("20", ((TextView) settings.findViewById(PrefKey.FONT_SIZE.getViewId())
                .findViewById(R.id.preference_summary_textview)).getText().toString());

        settings.findViewById(PrefKey.FONT.getViewId()).performClick();
        TestSupport.idle();
        clickRadioItem(ShadowDialog.getLatestDialog(), "Serif");
        settings.findViewById(PrefKey.TEXT_COLOR.getViewId()).performClick();
        TestSupport.idle();
        Dialog colours = ShadowDialog.getLatestDialog();
        ViewGroup table = colours.findViewById(R.id.color_schemes_tablelayout);
        ((ViewGroup) table.getChildAt(0)).getChildAt(0).performClick();
        colours.findViewById(R.id.ok_button).performClick();

        settings.onBackPressed();
        c.pause().stop().destroy();
        // Leaving returns the result code that MainActivity handles further down by finishing and
        // starting itself again.
        assertEquals(436436734, shadowOf(settings).getResultCode());
        // Reading through a fresh store instance makes the check see the row persisted on pause,
        // not values held in memory.
        MmsMessage row = SettingsStore.resetInstance().queryEntities(null).iterator().next();
        assertEquals(ThemeMode.DARK.value(), row.themeMode);
        assertEquals(20f, row.fontSize, 0f);
        assertEquals("serif", row.fontName);
        assertNotNull(row.darkTextColor);

        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), 436436734, null);
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void revertToDefaultsResetsThemeFontAndTextColours() {
        // Changes the in-memory config before SettingsActivity is built, so the activity opens
        // with non-default values.
        MmsMessage stored = AppState.getConfigStore();
        stored.themeMode = ThemeMode.DARK.value();
        stored.fontSize = 24f;
        stored.fontName = "serif";
        stored.darkTextColor = 0xFF112233;
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        c.get().findViewById(PrefKey.REVERT_TO_DEFAULTS.getViewId()).performClick();
        TestSupport.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        // Pausing persists the reverted values: LIGHT theme, 16f font size, and no font name or
        // dark text colour.
        c.pause();
        MmsMessage row = SettingsStore.resetInstance().queryEntities(null).iterator().next();
        assertEquals(ThemeMode.LIGHT.value(), row.themeMode);
        assertEquals(16f, row.fontSize, 0f);
        assertNull(row.fontName);
        assertNull(row.darkTextColor);
    }

    /** Answers RingtoneManager's query for the notification sounds. */
    public static class Sounds extends TestSupport.Provider {
        static final String SOUNDS = "content://media/internal/audio/media";
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Every requested column is filled: _id gets 7, title gets "Chime", and any other
                // column gets the SOUNDS uri. That yields a single ringtone row.
                row[i] = "_id".equals(projection[i]) ? (Object) 7 : "title".equals(projection[i]) ? "Chime" : SOUNDS;
            }
            cursor.addRow(row);
            return cursor;
        }
    }

    @Test
    public void notificationRingtoneAndMaxMmsSizeAreChosenAndSaved() {
        // Registered under the "media" authority, so queries on SOUNDS reach this provider.
        Robolectric.setupContentProvider(Sounds.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports a 500 ms duration with no preparation delay, so the
                // media player has information for any preview it plays.
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = c.get();

        settings.findViewById(PrefKey.MESSAGE_NOTIFICATION_RINGTONE.getViewId()).performClick();
        TestSupport.idle();
        clickRadioItem(ShadowDialog.getLatestDialog(), "Chime");
        settings.findViewById(PrefKey.MAXIMUM_MMS_SIZE.getViewId()).performClick();
        TestSupport.idle();
        clickRadioItem(ShadowDialog.getLatestDialog(), "2 MB");
        assertEquals("Chime", ((TextView) settings.findViewById(PrefKey.MESSAGE_NOTIFICATION_RINGTONE.getViewId())
                .findViewById(R.id.preference_summary_textview)).getText().toString());

        c.pause();
        MmsMessage row = SettingsStore.resetInstance().queryEntities(null).iterator().next();
        // The chosen ringtone is stored as a uri ending in the row's _id, 7.
        assertTrue(row.notificationRingtone, row.notificationRingtone.endsWith("/7"));
        // Choosing "2 MB" stores 2 * 1024 * 1024 = 2097152 bytes.
        assertEquals(2 * 1024 * 1024, row.maxMmsSize);
    }

    @Test
    public void shareAppAndAboutShowsVersion() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(PrefKey.SHARE_WITH_FRIENDS.getViewId()).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing wraps an ACTION_SEND intent in a chooser, and the inner intent carries the share
        // text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(settings.getString(R.string.share_with_friends_text), send.getStringExtra(Intent.EXTRA_TEXT));

        settings.findViewById(PrefKey.ABOUT.getViewId()).performClick();
        AboutActivity about = startNext(settings, AboutActivity.class).get();
        String info = ((TextView) about.findViewById(R.id.about_program_info_textview)).getText().toString();
        // The about text ends with the version, 1.0.
        assertTrue(info, info.endsWith(" 1.0"));
    }

    @Test
    public void rateAppFromMenuAndExitPrompt() {
        MainActivity main = startMain();
        assertTrue(clickMenu(main, R.string.rate_app));
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getData().toString());

        // With "notao" at 5, pressing back shows the rate dialog instead of simply leaving.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("notao", 5).commit();
        main.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Showing the dialog raises "notrds" from 0 to 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getLong("notrds", 0));
        rate.findViewById(R.id.yes_button).performClick();
        assertTrue(main.isFinishing());
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getData().toString());
        // Answering yes opens the store and records "raybc" with a timestamp in "raybcd". It also
        // resets "notrds" to 0.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("raybc", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("raybcd", -1) > 0);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("notrds", -1));
    }

    @Test
    public void ratePromptNeedsOpensOnlineAndCoolDowns() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long now = System.currentTimeMillis();
        // Traces the rules in order. A "notao" of 4 is too few and 5 is enough. A "notrds" of 10
        // blocks the dialog. A "raybcd" 98 days old blocks it, while 100 days passes. A "ranbcd"
        // 29 days old still blocks it, while 31 days passes. Finally, having no active network
        // blocks it again.
        prefs.edit().putLong("notao", 4).commit();
        assertFalse(MessengerUtils.shouldShowRateDialog());
        prefs.edit().putLong("notao", 5).commit();
        assertTrue(MessengerUtils.shouldShowRateDialog());
        prefs.edit().putLong("notrds", 10).commit();
        assertFalse(MessengerUtils.shouldShowRateDialog());
        prefs.edit().putLong("notrds", 1).putLong("raybcd", now - TimeUnit.DAYS.toMillis(98)).commit();
        assertFalse(MessengerUtils.shouldShowRateDialog());
        prefs.edit().putLong("raybcd", now - TimeUnit.DAYS.toMillis(100)).putLong("ranbcd", now - TimeUnit.DAYS.toMillis(29)).commit();
        assertFalse(MessengerUtils.shouldShowRateDialog());
        prefs.edit().putLong("ranbcd", now - TimeUnit.DAYS.toMillis(31)).commit();
        assertTrue(MessengerUtils.shouldShowRateDialog());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(MessengerUtils.shouldShowRateDialog());
    }

    @Test
    public void updatePromptFromServerOpensWebsite() throws Exception {
        server = StandInServer.start(0, true, 99);
        ServerConfig.serverHost = server.getHost();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("lucd", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(28)).putBoolean("ftu", false).commit();
        MainActivity main = startMain();
        Dialog dialog = null;
        // The server answers on another thread, so the loop polls for the dialog up to 100 times,
        // 50 ms apart, which is about five seconds.
        for (int i = 0; i < 100 && (dialog = ShadowDialog.getLatestDialog()) == null; i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        assertNotNull(dialog);
        dialog.findViewById(R.id.yes_button).performClick();
        // Yes opens the server host's /messenger page over http.
        assertEquals("http://" + server.getHost() + "/messenger", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void moreAppsShowsOfferList() {
        MainActivity main = startMain();
        assertTrue(clickMenu(main, R.string.more_apps));
        MoreAppsActivity more = startNext(main, MoreAppsActivity.class).get();
        android.widget.ListView list = more.findViewById(R.id.more_apps_listview);
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void premiumPurchaseRemovesAds() {
        // An "inti" ten days old makes the remove-ads item show up in the menu.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("inti", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)).commit();
        MainActivity main = startMain();
        assertTrue(clickMenu(main, R.string.remove_ads));
        ActivityController<PremiumActivity> c = startNext(main, PremiumActivity.class);
        Button upgrade = c.get().findViewById(R.id.upgrade_to_premium_button);
        // Before any purchase, the upgrade button ends with BillingHelper.STAND_IN_PRICE.
        assertTrue(upgrade.getText().toString().endsWith(BillingHelper.STAND_IN_PRICE));
        upgrade.performClick();
        TestSupport.idle();
        // Without a recorded purchase, the click leaves "eft" unset.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eft", false));

        // Once the product id is recorded as bought, the next click sets "eft".
        BillingHelper.recordTestPurchase("hi_there_premium_version");
        upgrade.performClick();
        TestSupport.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eft", true));
        c.get().onBackPressed();
        shadowOf(main).receiveResult(new Intent(main, PremiumActivity.class), Activity.RESULT_OK, null);
        // After PremiumActivity returns RESULT_OK, MainActivity's menu no longer offers remove
        // ads.
        assertFalse(clickMenu(main, R.string.remove_ads));
    }
}
