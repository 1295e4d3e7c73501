/*
 * Completes a load once the icon images are cached: on success it stores the SDK ad in the wrapper
 * and reports it loaded, and on failure it passes the cache error code to the MoPub listener.
 */
package com.mopub.nativeads;

import com.bytedance.sdk.openadsdk.TTNativeAd;

class TikTokImageCacheListener implements NativeImageHelper.ImageListener {
    final TikTokNativeAdListener listener;
    final TTNativeAd ttNativeAd;


    TikTokImageCacheListener(TikTokNativeAdListener listener, TTNativeAd ttNativeAd) {
        this.listener = listener;
        this.ttNativeAd = ttNativeAd;
    }

    @Override
    public void onImagesCached() {
        // Must be set before onNativeAdLoaded so that renderers calling ttNativeAd receive a
        // non-null ad.
        listener.nativeAd.nativeAd = ttNativeAd;
        listener.listener.onNativeAdLoaded(listener.nativeAd);
    }

    @Override
    public void onImagesFailedToCache(NativeErrorCode nativeErrorCode) {
        listener.listener.onNativeAdFailed(nativeErrorCode);
    }
}
