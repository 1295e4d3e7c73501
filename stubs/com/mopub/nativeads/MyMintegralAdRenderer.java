// Stand-in for the Mintegral native renderer of MoPub mediation; no Mintegral native custom event answers here, so it supports no ad.
package com.mopub.nativeads;

public class MyMintegralAdRenderer extends NoAdRenderer {
    public MyMintegralAdRenderer(MintegralViewBinder viewBinder) {
        super(viewBinder.layoutId);
    }

    public static class MintegralViewBinder {
        final int layoutId;

        /**
         * Only the layout id reaches the binder in this stub; the Builder's other ids are dropped,
         * whereas the MoPub Mintegral binder keeps them for rendering.
         */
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
