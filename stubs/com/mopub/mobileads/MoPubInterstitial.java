// Stand-in for MoPub's MoPubInterstitial: no ad server is called, each load runs the custom event named in customEventClassName.
package com.mopub.mobileads;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class MoPubInterstitial {
    public static String customEventClassName = "com.mopub.mobileads.AppBrainCustomEventInterstitial";

    private final Activity activity;
    private final String adUnitId;
    private Map<String, Object> localExtras = new HashMap<String, Object>();
    private InterstitialAdListener listener;
    private CustomEventInterstitialAdapter adapter;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    InterstitialAdListener getListener() {
        return listener;
    }

    public void load() {
        if (adapter != null) {
            adapter.invalidate();
        }
        ready = false;
        // Every server extra is the ad unit id here; MoPub takes these values from its ad server's
        // response for the chosen network.
        Map<String, String> serverExtras = new HashMap<String, String>();
        serverExtras.put("unitId", adUnitId);
        serverExtras.put("appId", adUnitId);
        serverExtras.put("appKey", adUnitId);
        serverExtras.put("appName", adUnitId);
        adapter = new CustomEventInterstitialAdapter(this, customEventClassName);
        adapter.loadInterstitial(activity, localExtras, serverExtras);
    }

    void onLoaded() {
        ready = true;
        if (listener != null) {
            listener.onInterstitialLoaded(this);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        adapter.showInterstitial();
        return true;
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
