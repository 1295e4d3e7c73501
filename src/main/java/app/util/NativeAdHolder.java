/*
 * Loads one native ad for a placement and, once loaded, opens a separate activity to show it. Each
 * holder draws a random request id and stores its ad and listener in two static maps under that
 * id. The id travels to the activity as an intent extra, so the activity can look both up through
 * getAds and getListeners. Ad callbacks are forwarded to the listener, with errors mapped to
 * MoPubErrorCode values.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.caldeto.messenger.activity.FacebookInterstitialAdActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.mopub.mobileads.MoPubErrorCode;

import app.settings.AppState;
import app.callback.AdEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NativeAdHolder {
    private static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(NativeAdHolder.class);

    private static Map<Integer, NativeAd> adsById = new HashMap<Integer, NativeAd>();
    private static Map<Integer, AdEventListener> listenersById = new HashMap<Integer, AdEventListener>();

    NativeAd nativeAd;
    /**
     * Set only by the load callback, and checked by showIfLoaded before anything is shown.
     */
    boolean loaded;
    Activity activity;
    AdEventListener listener;
    int requestId;

    public NativeAdHolder(String placement, final AdEventListener listener, Activity activity) {
        this.activity = activity;

        requestId = new Random().nextInt();
        this.listener = listener;
        // requestId must be assigned before this call, since it is the map key.
        registerListener(listener);
        this.nativeAd = new NativeAd(activity, placement);
        this.nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                loaded = true;
                listener.onAdLoaded();
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Errors are logged only while the trial flag is set.
                if (AppState.getTrialActive()) {
                    log.error("Ad error....................:" + error.getErrorMessage());
                }
                MoPubErrorCode appError = MoPubErrorCode.UNSPECIFIED;
                // NO_FILL maps to NO_FILL, NETWORK_ERROR to NO_CONNECTION and INTERNAL_ERROR to
                // INTERNAL_ERROR; any other error is reported as UNSPECIFIED.
                if (AdError.NO_FILL.equals(error)) {
                    appError = MoPubErrorCode.NO_FILL;
                } else if (AdError.NETWORK_ERROR.equals(error)) {
                    appError = MoPubErrorCode.NO_CONNECTION;
                } else if (AdError.INTERNAL_ERROR.equals(error)) {
                    appError = MoPubErrorCode.INTERNAL_ERROR;
                }
                listener.onAdError(appError);
            }

            @Override
            public void onAdClicked(Ad ad) {
                listener.onAdClicked();
            }
        });

        // Test-device registration happens only in trial mode, before loadAd is called.
        if (AppState.getTrialActive()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            sp.getString("te", "");
            AdSettings.addTestDevice("00000000-0000-0000-0000-000000000000");
        }

        nativeAd.loadAd();
        // The ad is stored under requestId after loading begins; the activity started by
        // showIfLoaded reads it from there.
        adsById.put(requestId, nativeAd);
    }

    private void registerListener(AdEventListener listener) {
        listenersById.put(requestId, listener);
    }

    public static Map<Integer, NativeAd> getAds() {
        return adsById;
    }

    public static Map<Integer, AdEventListener> getListeners() {
        return listenersById;
    }

    /**
     * Does nothing until the load callback has fired. Otherwise it saves the current time under
     * ltiaws with a synchronous commit, starts the display activity with requestId as the iagi
     * extra, then tells the listener the ad was shown.
     */
    public void showIfLoaded() {
        if (!loaded) return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.edit().putLong("ltiaws", System.currentTimeMillis()).commit();

        Intent intent = new Intent(activity, FacebookInterstitialAdActivity.class);
        intent.putExtra("iagi", requestId);
        activity.startActivity(intent);

        listener.onAdShown();
    }
}
