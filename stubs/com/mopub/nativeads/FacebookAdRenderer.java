// Stand-in for the Facebook Audience Network native renderer of MoPub mediation; no Facebook native custom event answers here, so it supports no ad.
package com.mopub.nativeads;

public class FacebookAdRenderer extends NoAdRenderer {
    public FacebookAdRenderer(FacebookViewBinder viewBinder) {
        super(viewBinder.layoutId);
    }

    public static class FacebookViewBinder {
        final int layoutId;

        /**
         * Keeps only the layout id; the other ids set on the Builder go unused here, while MoPub's
         * Facebook renderer binds ad fields to those views.
         */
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
