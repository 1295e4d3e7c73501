// Stand-in for MoPub's ImpressionTracker: an ad view that is still tracked and shown after the ad's minimum time counts as one impression.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.WeakHashMap;

public class ImpressionTracker {
    private final WeakHashMap<View, ImpressionInterface> trackedViews = new WeakHashMap<View, ImpressionInterface>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImpressionTracker(Context context) {
    }

    public void addView(final View view, final ImpressionInterface impressionInterface) {
        trackedViews.put(view, impressionInterface);
        // One check after the minimum time, needing only isShown; MoPub's tracker keeps polling
        // visibility and also requires the minimum visible percentage.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (trackedViews.get(view) == impressionInterface && view.isShown()
                        && !impressionInterface.isImpressionRecorded()) {
                    impressionInterface.recordImpression(view);
                    impressionInterface.setImpressionRecorded();
                }
            }
        }, impressionInterface.getImpressionMinTimeViewed());
    }

    public void removeView(View view) {
        trackedViews.remove(view);
    }

    public void destroy() {
        trackedViews.clear();
        handler.removeCallbacksAndMessages(null);
    }
}
