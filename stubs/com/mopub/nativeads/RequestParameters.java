// Stand-in for MoPub's RequestParameters (the assets a native request asks for).
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
    public enum NativeAdAsset {
        TITLE, TEXT, ICON_IMAGE, MAIN_IMAGE, CALL_TO_ACTION_TEXT
    }

    private final EnumSet<NativeAdAsset> desiredAssets;

    /**
     * The assets are stored but never read in this stub, unlike MoPub's class, which sends them
     * with the request.
     */
    private RequestParameters(EnumSet<NativeAdAsset> desiredAssets) {
        this.desiredAssets = desiredAssets;
    }

    public static final class Builder {
        private EnumSet<NativeAdAsset> desiredAssets;

        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            this.desiredAssets = desiredAssets;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(desiredAssets);
        }
    }
}
