// Stand-in for MoPub's own native ad source: answers each load with one plain StaticNativeAd, no network.
package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

public class MoPubCustomEventNative extends CustomEventNative {

    @Override
    protected void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener,
                                Map<String, Object> localExtras, Map<String, String> serverExtras) {
        customEventNativeListener.onNativeAdLoaded(new StaticNativeAd(context));
    }
}
