/*
 * Requests one native ad from the ad SDK using three server extras and reports the outcome
 * asynchronously. loadNativeAd validates appId, appName and unitId, then initializes the SDK
 * through TikTokCustomEventInterstitial. Constructing a TikTokNativeAd sends the request. The SDK
 * answers TikTokNativeAdListener, which pre-caches the icon; TikTokImageCacheListener then stores
 * the loaded TTNativeAd in the wrapper before calling onNativeAdLoaded, and until then the
 * wrapper's nativeAd field is null.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.mopub.mobileads.TikTokCustomEventInterstitial;

import java.util.List;
import java.util.Map;

public class TikTokCustomEventNative extends CustomEventNative {

    /**
     * Inner class, so the constructor can pass the enclosing TikTokCustomEventNative instance to
     * the SDK listener.
     */
    public class TikTokNativeAd extends BaseNativeAd {
        TTNativeAd nativeAd;

        public TikTokNativeAd(String unitId, CustomEventNativeListener listener, Context context) {
            // Asks for a single ad with deep links allowed and an accepted image size of 228 by
            // 150.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(unitId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(228, 150)
                    .setAdCount(1)
                    .build();

            // Only starts the load; the object exists before any result and reaches the MoPub
            // listener later through TikTokImageCacheListener.
            TTAdSdk.getAdManager().createAdNative(context).loadNativeAd(adSlot, new TikTokNativeAdListener(this, TikTokCustomEventNative.this, listener, context));
        }

        public void registerViewForInteraction(View rootView, List<View> clickableViews) {
            // rootView must be a ViewGroup or the cast throws; no separate creative-click views
            // are passed.
            nativeAd.registerViewForInteraction((ViewGroup) rootView, clickableViews, null, new TTNativeAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, TTNativeAd ad) {
                    // SDK click and show callbacks are forwarded to notifyAdClicked and
                    // notifyAdImpressed; creative clicks are not reported.
                    notifyAdClicked();
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ad) {

                }

                @Override
                public void onAdShow(TTNativeAd tiktokNativeAd) {
                    notifyAdImpressed();
                }
            });
        }

        public TTNativeAd ttNativeAd() {
            return nativeAd;
        }

        @Override
        public void prepare(View view) {

        }

        @Override
        public void clear(View view) {

        }

        @Override
        public void destroy() {

        }
    }

    @Override
    protected void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener, Map<String, Object> localExtras,
                                Map<String, String> serverExtras) {
        String appId = serverExtras.get("appId");
        String appName = serverExtras.get("appName");
        String unitId = serverExtras.get("unitId");

        // A missing key yields null from the map, and TextUtils.isEmpty treats null and "" alike,
        // so either case fails the load with a configuration error before the SDK is touched.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appName) || TextUtils.isEmpty(unitId)) {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        TikTokCustomEventInterstitial.initializeSdk(appId, appName, context);

        new TikTokNativeAd(unitId, customEventNativeListener, context);
    }
}
