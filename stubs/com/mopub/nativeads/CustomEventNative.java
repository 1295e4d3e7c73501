// Stand-in for MoPub's CustomEventNative: the base of a native ad network adapter.
package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventNative {

    protected abstract void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener,
                                         Map<String, Object> localExtras, Map<String, String> serverExtras);

    public interface CustomEventNativeListener {
        void onNativeAdLoaded(BaseNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);
    }
}
