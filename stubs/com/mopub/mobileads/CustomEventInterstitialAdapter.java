// Stand-in for MoPub's CustomEventInterstitialAdapter: creates the named custom event and passes its events to the MoPubInterstitial.
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

public class CustomEventInterstitialAdapter implements CustomEventInterstitial.CustomEventInterstitialListener {
    private final MoPubInterstitial interstitial;
    private CustomEventInterstitial customEventInterstitial;
    private boolean invalidated;

    CustomEventInterstitialAdapter(MoPubInterstitial interstitial, String className) {
        this.interstitial = interstitial;
        try {
            customEventInterstitial = (CustomEventInterstitial) Class.forName(className).newInstance();
        } catch (Exception e) {
            customEventInterstitial = null;
        }
    }

    /**
     * No load timeout runs here, unlike MoPub's adapter, which reports NETWORK_TIMEOUT when a
     * network answers too late.
     */
    void loadInterstitial(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        if (customEventInterstitial == null) {
            onInterstitialFailed(MoPubErrorCode.ADAPTER_NOT_FOUND);
            return;
        }
        customEventInterstitial.loadInterstitial(context, this, localExtras, serverExtras);
    }

    void showInterstitial() {
        customEventInterstitial.showInterstitial();
    }

    void invalidate() {
        invalidated = true;
        if (customEventInterstitial != null) {
            customEventInterstitial.onInvalidate();
        }
    }

    @Override
    public void onInterstitialLoaded() {
        if (!invalidated) {
            interstitial.onLoaded();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubErrorCode errorCode) {
        if (!invalidated && interstitial.getListener() != null) {
            interstitial.getListener().onInterstitialFailed(interstitial, errorCode);
        }
    }

    @Override
    public void onInterstitialShown() {
        if (!invalidated && interstitial.getListener() != null) {
            interstitial.getListener().onInterstitialShown(interstitial);
        }
    }

    @Override
    public void onInterstitialClicked() {
        if (!invalidated && interstitial.getListener() != null) {
            interstitial.getListener().onInterstitialClicked(interstitial);
        }
    }

    @Override
    public void onInterstitialDismissed() {
        if (!invalidated && interstitial.getListener() != null) {
            interstitial.getListener().onInterstitialDismissed(interstitial);
        }
    }
}
