// Stand-in for MoPub's MoPubStaticNativeAdRenderer: binds a StaticNativeAd to the views its ViewBinder names.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer<StaticNativeAd> {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(View view, StaticNativeAd ad) {
        NativeRendererHelper.addTextView((TextView) view.findViewById(viewBinder.titleId), ad.getTitle());
        NativeRendererHelper.addTextView((TextView) view.findViewById(viewBinder.textId), ad.getText());
        NativeRendererHelper.addTextView((TextView) view.findViewById(viewBinder.callToActionId), ad.getCallToAction());
        // Icon and main image get one shared bitmap; MoPub loads each from the ad's own URL and
        // also binds the privacy icon, skipped here.
        ImageView icon = (ImageView) view.findViewById(viewBinder.iconImageId);
        if (icon != null) {
            icon.setImageBitmap(ad.getImage());
        }
        ImageView mainImage = (ImageView) view.findViewById(viewBinder.mainImageId);
        if (mainImage != null) {
            mainImage.setImageBitmap(ad.getImage());
        }
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        return nativeAd instanceof StaticNativeAd;
    }
}
