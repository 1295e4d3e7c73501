/*
 * Wraps a NativeAdHolder as a mediation interstitial. loadInterstitial reads the placement from
 * the server extras and builds the holder with a listener that passes each of its five events
 * straight to the mediation listener. showInterstitial then asks the holder to display the ad, so
 * it depends on a prior loadInterstitial having created the holder.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.callback.AdEventListener;
import app.util.NativeAdHolder;

import java.util.Map;

public class FacebookNativeCustomEventInterstitial extends
        CustomEventInterstitial {
    NativeAdHolder loader;

    @Override
    protected void loadInterstitial(Context context, final CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // The placement comes from the server extra "unitId"; a missing or empty value fails at
        // once with a configuration error and no holder is created.
        String placementId = serverExtras.get("unitId");

        if (TextUtils.isEmpty(placementId)) {
            customEventInterstitialListener
                    .onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        loader = new NativeAdHolder(placementId, new AdEventListener() {
            @Override
            public void onAdLoaded() {
                // Error codes from the holder are passed through unchanged; the other events are
                // forwarded one to one.
                customEventInterstitialListener.onInterstitialLoaded();
            }

            @Override
            public void onAdError(MoPubErrorCode errorCode) {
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
        loader.showIfLoaded();
    }

    @Override
    protected void onInvalidate() {

    }
}
