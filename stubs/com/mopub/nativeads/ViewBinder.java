// Stand-in for MoPub's ViewBinder: the layout and view ids a renderer binds an ad to.
package com.mopub.nativeads;

import java.util.HashMap;
import java.util.Map;

public class ViewBinder {
    final int layoutId;
    final int titleId;
    final int textId;
    final int callToActionId;
    final int mainImageId;
    final int iconImageId;
    final int privacyInformationIconImageId;
    final Map<String, Integer> extras;

    private ViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        callToActionId = builder.callToActionId;
        mainImageId = builder.mainImageId;
        iconImageId = builder.iconImageId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
        extras = builder.extras;
    }

    public static final class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int mainImageId;
        private int iconImageId;
        private int privacyInformationIconImageId;
        private final Map<String, Integer> extras = new HashMap<String, Integer>();

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public final Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public final Builder textId(int id) {
            textId = id;
            return this;
        }

        public final Builder callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public final Builder mainImageId(int id) {
            mainImageId = id;
            return this;
        }

        public final Builder iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        public final Builder privacyInformationIconImageId(int id) {
            privacyInformationIconImageId = id;
            return this;
        }

        public final Builder addExtra(String key, int resourceId) {
            extras.put(key, resourceId);
            return this;
        }

        public final ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
