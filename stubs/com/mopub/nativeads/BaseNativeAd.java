// Stand-in for MoPub's BaseNativeAd: a network's native ad, which reports clicks and impressions to its NativeAd.
package com.mopub.nativeads;

import android.view.View;

public abstract class BaseNativeAd {
    private NativeEventListener nativeEventListener;

    void setNativeEventListener(NativeEventListener nativeEventListener) {
        this.nativeEventListener = nativeEventListener;
    }

    public abstract void prepare(View view);

    public abstract void clear(View view);

    public abstract void destroy();

    protected final void notifyAdClicked() {
        if (nativeEventListener != null) {
            nativeEventListener.onAdClicked();
        }
    }

    protected final void notifyAdImpressed() {
        if (nativeEventListener != null) {
            nativeEventListener.onAdImpressed();
        }
    }

    interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }
}
