// Stand-in for the InMobi native renderer of MoPub mediation; no InMobi native custom event answers here, so it supports no ad.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class InMobiNativeAdRenderer implements MoPubAdRenderer<BaseNativeAd> {
    private final ViewBinder viewBinder;

    public InMobiNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        return false;
    }
}
