// Stand-in for MoPub's own native ad (StaticNativeAd): one plain ad with placeholder texts and a solid image.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class StaticNativeAd extends BaseNativeAd implements ClickInterface, ImpressionInterface {
    private final NativeClickHandler clickHandler;
    private final ImpressionTracker impressionTracker;
    private boolean impressionRecorded;

    StaticNativeAd(Context context) {
        clickHandler = new NativeClickHandler(context);
        impressionTracker = new ImpressionTracker(context);
    }

    /**
     * Fixed texts; in MoPub these getters return what the custom event set, and null when unset.
     */
    public String getTitle() {
        return "Sample ad";
    }

    public String getText() {
        return "Placeholder ad text";
    }

    public String getCallToAction() {
        return "Open";
    }

    public Bitmap getImage() {
        return NativeImageHelper.solidBitmap(0xFF3F7FBF, 96, 96);
    }

    /**
     * MoPub's StaticNativeAd leaves prepare, clear and destroy empty for subclasses; here they
     * wire clicks and impression tracking.
     */
    @Override
    public void prepare(View view) {
        clickHandler.setOnClickListener(view, this);
        impressionTracker.addView(view, this);
    }

    @Override
    public void clear(View view) {
        impressionTracker.removeView(view);
        clickHandler.clearOnClickListener(view);
    }

    @Override
    public void destroy() {
        impressionTracker.destroy();
    }

    @Override
    public void handleClick(View view) {
        notifyAdClicked();
    }

    @Override
    public int getImpressionMinPercentageViewed() {
        return 50;
    }

    @Override
    public Integer getImpressionMinVisiblePx() {
        return null;
    }

    @Override
    public int getImpressionMinTimeViewed() {
        return 1000;
    }

    @Override
    public void recordImpression(View view) {
        notifyAdImpressed();
    }

    @Override
    public boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    @Override
    public void setImpressionRecorded() {
        impressionRecorded = true;
    }
}
