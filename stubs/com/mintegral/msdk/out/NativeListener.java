// Stand-in for Mintegral's NativeListener holder of the native ad listener.
package com.mintegral.msdk.out;

import java.util.List;

public class NativeListener {

    public interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaigns, int template);

        void onAdLoadError(String message);

        void onAdClick(Campaign campaign);

        void onAdFramesLoaded(List<Frame> frames);

        void onLoggingImpression(int adSourceType);
    }
}
