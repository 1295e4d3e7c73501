// Stand-in for the body the mediated networks' native renderers of MoPub share here: it inflates the binder's layout; no custom event of those networks answers, so it supports no ad.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract class NoAdRenderer implements MoPubAdRenderer<BaseNativeAd> {
    private final int layoutId;

    NoAdRenderer(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        return false;
    }
}
