// Stand-in for Pangle's TTAdNative: each load answers with plain ads, no network.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Both loads always succeed on the next main-loop turn, never calling onError, unlike Pangle,
     * which fetches over the network and can fail.
     */
    public void loadFullScreenVideoAd(AdSlot adSlot, final FullScreenVideoAdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
                listener.onFullScreenVideoCached();
            }
        });
    }

    public void loadNativeAd(final AdSlot adSlot, final NativeAdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<TTNativeAd> ads = new ArrayList<TTNativeAd>();
                for (int i = 0; i < adSlot.adCount; i++) {
                    ads.add(new TTNativeAd());
                }
                listener.onNativeAdLoad(ads);
            }
        });
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }
}
