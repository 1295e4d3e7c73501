/*
 * Inflates the layout whose resource id is given to the constructor, without attaching it to the
 * parent, and accepts only InHouseNativeAd instances; the ad fills that view itself in its prepare
 * method, so renderAdView does no binding.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class InHouseNativeAdRenderer implements MoPubAdRenderer<InHouseCustomEventNative.InHouseNativeAd> {
    int layoutId;

    public InHouseNativeAdRenderer(int layoutId) {
        super();
        this.layoutId = layoutId;
    }

    @Override
    public View createAdView(Context context, ViewGroup viewGroup) {
        return LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
    }

    @Override
    public void renderAdView(View view, InHouseCustomEventNative.InHouseNativeAd inHouseNativeAd) {

    }

    @Override
    public boolean supports(BaseNativeAd baseNativeAd) {
        return baseNativeAd instanceof InHouseCustomEventNative.InHouseNativeAd;
    }
}
