// Stand-in for the Mintegral native renderer of MoPub mediation; no Mintegral native custom event answers here, so it supports no ad.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MyMintegralAdRenderer implements MoPubAdRenderer<BaseNativeAd> {
    private final MintegralViewBinder viewBinder;

    public MyMintegralAdRenderer(MintegralViewBinder viewBinder) {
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

    public static class MintegralViewBinder {
        final int layoutId;

        private MintegralViewBinder(Builder builder) {
            layoutId = builder.layoutId;
        }

        public static class Builder {
            private final int layoutId;
            private int iconImageId;
            private int titleId;
            private int textId;
            private int callToActionId;
            private int privacyInformationIconImageId;
            private int adChoicesId;

            public Builder(int layoutId) {
                this.layoutId = layoutId;
            }

            public Builder iconImageId(int id) {
                iconImageId = id;
                return this;
            }

            public Builder titleId(int id) {
                titleId = id;
                return this;
            }

            public Builder textId(int id) {
                textId = id;
                return this;
            }

            public Builder callToActionId(int id) {
                callToActionId = id;
                return this;
            }

            public Builder privacyInformationIconImageId(int id) {
                privacyInformationIconImageId = id;
                return this;
            }

            public Builder adChoicesId(int id) {
                adChoicesId = id;
                return this;
            }

            public MintegralViewBinder build() {
                return new MintegralViewBinder(this);
            }
        }
    }
}
