// Stand-in for MoPub's ImpressionInterface (called by ImpressionTracker).
package com.mopub.nativeads;

import android.view.View;

public interface ImpressionInterface {
    int getImpressionMinPercentageViewed();

    Integer getImpressionMinVisiblePx();

    int getImpressionMinTimeViewed();

    void recordImpression(View view);

    boolean isImpressionRecorded();

    void setImpressionRecorded();
}
