/*
 * Wraps a MoPubInterstitialLoader as a mediation interstitial. loadInterstitial takes the ad unit
 * id from the server extras and builds the loader with a listener that forwards each of its five
 * events one to one to the mediation listener. showInterstitial calls show on the stored loader,
 * so it needs loadInterstitial to have created it first.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.callback.AdEventListener;
import app.util.MoPubInterstitialLoader;

import java.util.Map;

public class MoPubNativeCustomEventInterstitial extends
        CustomEventInterstitial {
    MoPubInterstitialLoader loader;

    @Override
    protected void loadInterstitial(Context context, final CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // The ad unit id is read from the server extra "unitId".
        String adUnitId = serverExtras.get("unitId");

        // A missing or empty id fails immediately with a configuration error, and no loader is
        // created.
        if (TextUtils.isEmpty(adUnitId)) {
            customEventInterstitialListener
                    .onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        loader = new MoPubInterstitialLoader(adUnitId, new AdEventListener() {
            @Override
            public void onAdLoaded() {
                customEventInterstitialListener.onInterstitialLoaded();
            }

            @Override
            public void onAdError(MoPubErrorCode errorCode) {
                // The loader's error code is forwarded unchanged.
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
