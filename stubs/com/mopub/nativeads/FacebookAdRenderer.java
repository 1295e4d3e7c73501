// Stand-in for the Facebook Audience Network native renderer of MoPub mediation; no Facebook native custom event answers here, so it supports no ad.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FacebookAdRenderer implements MoPubAdRenderer<BaseNativeAd> {
    private final FacebookViewBinder viewBinder;

    public FacebookAdRenderer(FacebookViewBinder viewBinder) {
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

    public static class FacebookViewBinder {
        final int layoutId;

        private FacebookViewBinder(Builder builder) {
            layoutId = builder.layoutId;
        }

        public static class Builder {
            private final int layoutId;
            private int textId;
            private int adIconViewId;
            private int adChoicesRelativeLayoutId;
            private int advertiserNameId;
            private int callToActionId;

            public Builder(int layoutId) {
                this.layoutId = layoutId;
            }

            public Builder textId(int id) {
                textId = id;
                return this;
            }

            public Builder adIconViewId(int id) {
                adIconViewId = id;
                return this;
            }

            public Builder adChoicesRelativeLayoutId(int id) {
                adChoicesRelativeLayoutId = id;
                return this;
            }

            public Builder advertiserNameId(int id) {
                advertiserNameId = id;
                return this;
            }

            public Builder callToActionId(int id) {
                callToActionId = id;
                return this;
            }

            public FacebookViewBinder build() {
                return new FacebookViewBinder(this);
            }
        }
    }
}
