/*
 * Wraps a MintegralInterstitialLoader as a mediation interstitial. loadInterstitial requires three
 * server extras, then builds the loader with a listener that forwards each of its five events
 * directly to the mediation listener. showInterstitial calls show on the stored loader, so it
 * relies on loadInterstitial having created it.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.callback.AdEventListener;
import app.util.MintegralInterstitialLoader;

import java.util.Map;

public class MintegralNativeCustomEventInterstitial extends
        CustomEventInterstitial {
    MintegralInterstitialLoader loader;

    @Override
    protected void loadInterstitial(Context context, final CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // The unit, app id and app key all come from server extras by these exact keys.
        String placementId = serverExtras.get("unitId");
        String appId = serverExtras.get("appId");
        String appKey = serverExtras.get("appKey");

        // All three values are required; if any is missing or empty the load fails immediately
        // with a configuration error and no loader is created.
        if (TextUtils.isEmpty(placementId) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            customEventInterstitialListener
                    .onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        loader = new MintegralInterstitialLoader(placementId, appId, appKey, new AdEventListener() {
            @Override
            public void onAdLoaded() {
                customEventInterstitialListener.onInterstitialLoaded();
            }

            @Override
            public void onAdError(MoPubErrorCode errorCode) {
                // The loader's own error code is passed through unchanged rather than remapped.
                customEventInterstitialListener.onInterstitialFailed(errorCode);
            }

            @Override
            public void onAdClicked() {
                customEventInterstitialListener.onInterstitialClicked();
            }

            @Override
            public void onAdShown() {
                customEventInterstitialListener.onInterstitialShown();
            }

            @Override
            public void onAdDismissed() {
                customEventInterstitialListener.onInterstitialDismissed();
            }
        },(Activity)context);
    }

    @Override
    protected void showInterstitial() {
        loader.show();
    }

    @Override
    protected void onInvalidate() {

    }
}
