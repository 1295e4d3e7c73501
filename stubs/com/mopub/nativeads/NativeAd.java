// Stand-in for MoPub's NativeAd: a loaded ad together with the renderer that supports it.
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {
    private final BaseNativeAd baseNativeAd;
    private final MoPubAdRenderer moPubAdRenderer;
    private MoPubNativeEventListener moPubNativeEventListener;
    private View preparedView;

    NativeAd(BaseNativeAd baseNativeAd, MoPubAdRenderer moPubAdRenderer) {
        this.baseNativeAd = baseNativeAd;
        this.moPubAdRenderer = moPubAdRenderer;
        baseNativeAd.setNativeEventListener(new BaseNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed() {
                if (moPubNativeEventListener != null) {
                    moPubNativeEventListener.onImpression(preparedView);
                }
            }

            @Override
            public void onAdClicked() {
                if (moPubNativeEventListener != null) {
                    moPubNativeEventListener.onClick(preparedView);
                }
            }
        });
    }

    public MoPubAdRenderer getMoPubAdRenderer() {
        return moPubAdRenderer;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        moPubNativeEventListener = listener;
    }

    @SuppressWarnings("unchecked")
    public void renderAdView(View view) {
        moPubAdRenderer.renderAdView(view, baseNativeAd);
    }

    public void prepare(View view) {
        preparedView = view;
        baseNativeAd.prepare(view);
    }

    public void clear(View view) {
        baseNativeAd.clear(view);
        preparedView = null;
    }

    public void destroy() {
        baseNativeAd.destroy();
    }

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }
}
