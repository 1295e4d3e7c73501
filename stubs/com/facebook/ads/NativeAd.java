// Stand-in for Facebook Audience Network's NativeAd: a load answers with one plain ad (placeholder texts, solid images), no network.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private NativeAdListener adListener;
    private boolean impressionLogged;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Always reports a load and media download on the main thread and never calls onError;
     * Audience Network fetches the ad over the network and may fail.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded(NativeAd.this);
                    adListener.onMediaDownloaded(NativeAd.this);
                }
            }
        });
    }

    public String getAdHeadline() {
        return "Sample ad";
    }

    public String getAdBodyText() {
        return "Placeholder ad text";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public void registerViewForInteraction(View container, MediaView mediaView, ImageView iconView, List<View> clickableViews) {
        Bitmap image = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF3B5998);
        mediaView.setImageBitmap(image);
        iconView.setImageBitmap(image);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View view : clickableViews) {
            view.setOnClickListener(click);
        }
        // The impression is logged at registration here, while Audience Network logs it once the
        // ad view is visible on screen.
        if (!impressionLogged && adListener != null) {
            impressionLogged = true;
            adListener.onLoggingImpression(this);
        }
    }
}
