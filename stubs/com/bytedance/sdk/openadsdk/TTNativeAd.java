// Stand-in for Pangle's TTNativeAd: one plain ad (placeholder texts, a solid logo); its icon address names no server.
package com.bytedance.sdk.openadsdk;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class TTNativeAd {

    /**
     * A fixed text in this stub, unlike Pangle, whose ad returns the title it was served with.
     */
    public String getTitle() {
        return "Sample ad";
    }

    public String getDescription() {
        return "Placeholder ad text";
    }

    public String getButtonText() {
        return "Open";
    }

    public TTImage getIcon() {
        return new TTImage("placeholder-icon");
    }

    public Bitmap getAdLogo() {
        Bitmap logo = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFF9E9E9E);
        return logo;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           final AdInteractionListener listener) {
        for (View view : clickViews) {
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        listener.onAdClicked(clicked, TTNativeAd.this);
                    }
                });
            }
        }
        if (creativeViews != null) {
            for (View view : creativeViews) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        listener.onAdCreativeClick(clicked, TTNativeAd.this);
                    }
                });
            }
        }
        // Reported as shown as soon as views are registered here; Pangle reports a show once the
        // ad is actually displayed.
        listener.onAdShow(this);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }
}
