/*
 * Receives the SDK's answer to a native ad request. Errors are mapped onto NativeErrorCode values.
 * A successful answer takes the first ad, collects its icon URL and pre-caches it, and
 * TikTokImageCacheListener finishes the load once caching ends.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeAd;

import java.util.ArrayList;
import java.util.List;

class TikTokNativeAdListener implements TTAdNative.NativeAdListener {
    final CustomEventNative.CustomEventNativeListener listener;
    final TikTokCustomEventNative.TikTokNativeAd nativeAd;
    final Context context;

    TikTokNativeAdListener(TikTokCustomEventNative.TikTokNativeAd nativeAd, TikTokCustomEventNative tikTokCustomEventNative, CustomEventNative.CustomEventNativeListener listener, Context context) {

        this.nativeAd = nativeAd;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Codes 20001, 40004/40006 and 40000/40001 each map to a specific MoPub code; any other
        // value falls back to UNSPECIFIED.
        if (errorCode == 20001) {
            listener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
        } else if (errorCode == 40004 || errorCode == 40006) {
            listener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
        } else if (errorCode == 40000 || errorCode == 40001) {
            listener.onNativeAdFailed(NativeErrorCode.SERVER_ERROR_RESPONSE_CODE);
        } else {
            listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
        }
    }

    @Override
    public void onNativeAdLoad(List<TTNativeAd> ads) {
        // A null or empty list is reported as no fill rather than as an error.
        if (ads == null || ads.isEmpty()){
            listener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
            return;
        }

        // Only the first ad is used, matching the request's ad count of one.
        final TTNativeAd ttNativeAd = ads.get(0);

        final List<String> imageUrls = new ArrayList<>();

        // An empty icon URL is skipped, so the list may be empty when caching starts.
        if (!TextUtils.isEmpty(ttNativeAd.getIcon().getImageUrl())){
            imageUrls.add(ttNativeAd.getIcon().getImageUrl());
        }

        NativeImageHelper.preCacheImages(context, imageUrls, new TikTokImageCacheListener(this, ttNativeAd));
    }
}
