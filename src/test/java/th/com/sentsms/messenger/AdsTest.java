/*
 * Robolectric tests for the app's ads: the interstitial shown on back from the main and
 * conversation screens, the ad row at position 3 of the message and trash lists, the full-screen
 * native interstitial activities for each custom event class, and the gates that keep ads away.
 * setUp backdates the "inti" preference and empties AppState's nav items and ad queues. It also
 * resets MessengerUtils.adLoading and points ServerConfig.serverHost at a fresh StandInServer, so
 * impressions posted to /ad-tracking can be read back. tearDown puts back the saved globals and
 * clears test purchases. Each test that expects an interstitial first removes "ltiaws", because
 * one shown earlier stores a time there.
 */
package th.com.sentsms.messenger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingHelper;
import app.cache.FolderDao;
import app.cache.MessageDao;
import app.contact.Conversation;
import app.contact.Folder;
import app.contact.Message2;
import app.cache.MessageDao2;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;
import app.model.ServerConfig;
import app.server.StandInServer;
import app.settings.AppState;
import app.settings.MintegralAd;
import app.util.MessengerUtils;
import app.util.MintegralInterstitialLoader;
import co.caldeto.messenger.activity.ConversationActivity;
import co.caldeto.messenger.activity.MainActivity;
import co.caldeto.messenger.activity.MintegralInterstitialAdActivity;
import co.caldeto.messenger.activity.PremiumActivity;
import co.caldeto.messenger.activity.TrashActivity;

import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.MtgNativeHandler;
import com.mopub.mobileads.MoPubInterstitial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exit interstitial, native ads in lists and full-screen native interstitials, and their gates. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Base64 text that the icon socket thread decodes and writes as the body of its reply.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
    private Application app;
    private SharedPreferences prefs;
    private StandInServer server;
    /**
     * These global values are overwritten by setUp or a test and restored in tearDown, so later
     * tests see the originals.
     */
    private String savedHost;
    private String savedInterstitialEvent;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // past the grace period and the first-run wait of the exit interstitial
        prefs.edit().putLong("inti", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)).commit();
        // no loaded native ads, uncounted impressions or load in flight left by an earlier test
        AppState.getNavItems().clear();
        for (java.util.Queue<?> queue : AppState.getAdQueues().values()) {
            queue.clear();
        }
        // adLoading is a private static AtomicBoolean, so reflection is the only way to reset it,
        // and its value would otherwise carry over between tests run in the same JVM.
        java.lang.reflect.Field loading = MessengerUtils.class.getDeclaredField("adLoading");
        loading.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) loading.get(null)).set(false);
        savedHost = ServerConfig.serverHost;
        savedInterstitialEvent = MoPubInterstitial.customEventClassName;
        // Port 0 lets the system choose a free port; the server's host then replaces
        // ServerConfig.serverHost so the app's posts reach this server.
        server = StandInServer.start(0, false, 0);
        ServerConfig.serverHost = server.getHost();
    }

    @After
    public void tearDown() {
        ServerConfig.serverHost = savedHost;
        MoPubInterstitial.customEventClassName = savedInterstitialEvent;
        server.stop();
        SettingsTest.clearTestPurchases();
    }

    /**
     * setup() drives MainActivity through create, start and resume; the idle afterwards lets
     * posted work, such as ad loading, run before the caller acts.
     */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return main;
    }

    static View findText(View v, String text) {
        return SettingsTest.findText(v, text);
    }

    /** Waits for an ad impression of this type and network posted to the app's server. */
    private boolean waitForImpression(String type, String network) throws InterruptedException {
        // For type Interstitial and network MoPub the fragment is
        // "adType":"Interstitial","adNetwork":"MoPub". It matches only when the two keys are
        // written next to each other in that order.
        String wanted = "\"adType\":\"" + type + "\",\"adNetwork\":\"" + network + "\"";
        // Polls up to 100 times at 50 ms, about five seconds, idling between checks so the main
        // looper can run the posting work. Returns false if the fragment never appears.
        for (int i = 0; i < 100; i++) {
            if (server.getPosts("/ad-tracking").toString().contains(wanted)) {
                return true;
            }
            Thread.sleep(50);
            TestSupport.idle();
        }
        return false;
    }

    /** Back on the main screen's root: the interstitial shows; closing it finishes the screen. */
    private static void backShowsAndClosesInterstitial(Activity screen) {
        // Back must open the ad dialog instead of finishing; the screen may be finishing only
        // after the dialog's Close is clicked.
        screen.onBackPressed();
        TestSupport.idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertNotNull(ad);
        assertNotNull(findText(ad.getWindow().getDecorView(), "Sample ad"));
        findText(ad.getWindow().getDecorView(), "Close").performClick();
        TestSupport.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void exitInterstitialShowsOnMainAndConversationBack() throws Exception {
        MainActivity main = startMain();
        backShowsAndClosesInterstitial(main);
        // The shown interstitial leaves a positive time under "ltiaws"; the cool-down test depends
        // on that value.
        assertTrue(prefs.getLong("ltiaws", -1) > 0);
        assertTrue(waitForImpression("Interstitial", "AppBrain"));

        Conversation conversation = newConversation("5550101");
        // The time just stored is removed, or the cool-down would suppress the second
        // interstitial. ShadowDialog.reset drops the first dialog so getLatestDialog returns the
        // new one.
        prefs.edit().remove("ltiaws").commit();
        ShadowDialog.reset();
        Intent open = new Intent(app, ConversationActivity.class).putExtra("coni", conversation.conversationId).putExtra("sa", true);
        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        TestSupport.idle();
        backShowsAndClosesInterstitial(screen);
    }

    /** The list's fourth row is an ad slot, filled through the MoPub native stand-in. */
    private static void assertAdRowAt3(RecyclerView list) {
        // Exact 1000 by 4000 specs give the RecyclerView room to bind position 3; without measure
        // and layout, findViewHolderForAdapterPosition has no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        TestSupport.idle();
        // The adapter returns null for the ad slot, which is how the slot is told apart from a
        // conversation row.
        assertNull(((app.adapter.MessageListAdapter) list.getAdapter()).getItem(3));
        View adRow = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Sample ad", ((TextView) adRow.findViewById(R.id.ad_title_textview)).getText().toString());
    }

    @Test
    public void nativeAdRowsInMainAndTrashLists() {
        // Five conversations, each with one inbox SMS dated i minutes ago, and five deleted
        // folders, so both lists have rows past position 3.
        for (int i = 0; i < 5; i++) {
            Conversation conversation = newConversation("555010" + i);
            Message2 message = new Message2();
            message.conversationId = conversation.conversationId;
            message.phoneNumber = conversation.phoneNumberWithoutFormattingCharacters;
            message.text = "Hello " + i;
            message.type = FolderType.INBOX.value();
            message.serviceType = MessageType.SMS.value();
            message.status = DeliveryState.SUCCESS.getLabel();
            message.date = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(i));
            MessageDao2.getInstance().save(message);
            Folder folder = new Folder();
            folder.folderName = "Folder " + i;
            folder.createdDate = new Date();
            folder.deleted = true;
            FolderDao.getInstance().save(folder);
        }
        MainActivity main = startMain();
        // the list refresh an arriving message sends binds the slot again, now from the loaded ads
        app.sendBroadcast(new Intent(MainActivity.class.getName()).putExtra("rfm", true));
        TestSupport.idle();
        assertAdRowAt3((RecyclerView) main.findViewById(R.id.messages_recyclerview));
        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class).setup().get();
        TestSupport.idle();
        assertAdRowAt3((RecyclerView) trash.findViewById(R.id.trash_listview));
    }

    static Conversation newConversation(String number) {
        Conversation conversation = new Conversation();
        conversation.phoneNumber = number;
        conversation.phoneNumberWithoutFormattingCharacters = number;
        conversation.contactName = "Ann " + number;
        MessageDao.getInstance().save(conversation);
        return conversation;
    }

    @Test
    public void fullScreenNativeInterstitialsShowAndCloseForEachNetwork() throws Exception {
        // Parallel arrays: events[i] is the custom event class set on MoPubInterstitial, and
        // networks[i] is the adNetwork name its impression must carry.
        String[] events = {"FacebookNativeCustomEventInterstitial", "MintegralNativeCustomEventInterstitial", "MoPubNativeCustomEventInterstitial"};
        String[] networks = {"Facebook", "Mintegral", "MoPub"};
        for (int i = 0; i < events.length; i++) {
            MoPubInterstitial.customEventClassName = "com.mopub.mobileads." + events[i];
            // Cleared every round, because the previous round's interstitial stored "ltiaws" and
            // the cool-down would suppress the next one.
            prefs.edit().remove("ltiaws").commit();
            MainActivity main = startMain();
            main.onBackPressed();
            // These interstitials are separate activities started with an "iagi" extra, not
            // dialogs, so the test builds whatever class the intent names.
            Intent shown = shadowOf(main).getNextStartedActivity();
            assertNotNull(events[i], shown);
            assertTrue(shown.hasExtra("iagi"));
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(shown.getComponent().getClassName());
            Activity ad = Robolectric.buildActivity(type, shown).setup().get();
            assertNotNull(findText(ad.getWindow().getDecorView(), "Sample ad"));
            // Back is ignored on the ad screen; only close_view finishes it, and closing also
            // finishes MainActivity.
            ad.onBackPressed();
            assertFalse(ad.isFinishing());
            ad.findViewById(R.id.close_view).performClick();
            assertTrue(ad.isFinishing());
            assertTrue(main.isFinishing());
            assertTrue(networks[i], waitForImpression("Interstitial", networks[i]));
        }
    }

    @Test
    public void mintegralInterstitialWithNoStoredAdCloses() {
        // No campaign is stored under key 40, so the activity finishes during setup.
        Intent i = new Intent(app, MintegralInterstitialAdActivity.class).putExtra("iagi", 40);
        assertTrue(Robolectric.buildActivity(MintegralInterstitialAdActivity.class, i).setup().get().isFinishing());
    }

    /** A Mintegral ad with an icon address shows at once; the icon follows when it has downloaded. */
    @Test
    public void mintegralInterstitialShowsWhileItsIconDownloads() throws Exception {
        // A local socket that holds its reply until the latch is released, so the test can check
        // that the ad screen is built before the icon arrives.
        final ServerSocket icons = new ServerSocket(0);
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicBoolean answered = new AtomicBoolean();
        new Thread(new Runnable() {
            public void run() {
                try (Socket s = icons.accept()) {
                    // Waits at most five seconds; if the latch is never released, the thread still
                    // answers.
                    release.await(5, TimeUnit.SECONDS);
                    answered.set(true);
                    // An HTTP/1.0 reply with no length: closing the socket at the end of the try
                    // block is what ends the body.
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8"));
                    s.getOutputStream().write(Base64.decode(PNG, Base64.DEFAULT));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        final String url = "http://127.0.0.1:" + icons.getLocalPort() + "/icon.png";
        // Stores a campaign under key 41 whose only overridden value is the icon address; the
        // entry is removed at the end of the test.
        MintegralInterstitialLoader.getCampaigns().put(41, new MintegralAd(new MtgNativeHandler(null, app), new Campaign() {
            @Override
            public String getIconUrl() {
                return url;
            }
        }));
        Intent i = new Intent(app, MintegralInterstitialAdActivity.class).putExtra("iagi", 41);
        Activity ad = Robolectric.buildActivity(MintegralInterstitialAdActivity.class, i).setup().get();
        // Setup has already returned while the socket still holds the icon, so building the screen
        // does not wait for the download.
        assertFalse(answered.get());
        release.countDown();
        ImageView icon = ad.findViewById(R.id.ad_icon_imageview);
        // Polls up to about five seconds, idling each time, until the downloaded icon is set on
        // the ImageView.
        for (int n = 0; n < 100 && icon.getDrawable() == null; n++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        assertNotNull(icon.getDrawable());
        icons.close();
        MintegralInterstitialLoader.getCampaigns().remove(41);
    }

    @Test
    public void noAdsDuringGracePeriodAfterPurchaseOrWithinCoolDown() {
        // grace period after first run
        prefs.edit().putLong("inti", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)).commit();
        MainActivity main = startMain();
        main.onBackPressed();
        // In each case the gate shows no dialog, and back finishes the screen at once.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());

        // the interstitial cool-down
        prefs.edit().putLong("inti", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10))
                .putLong("ltiaws", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).commit();
        main = startMain();
        main.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());

        // after a purchase
        prefs.edit().remove("ltiaws").commit();
        // A test purchase of the premium product is recorded before the upgrade button is clicked;
        // tearDown clears test purchases again.
        BillingHelper.recordTestPurchase("hi_there_premium_version");
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        TestSupport.idle();
        premium.findViewById(R.id.upgrade_to_premium_button).performClick();
        TestSupport.idle();
        main = startMain();
        main.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
    }
}
