// Stand-in for the InMobi native renderer of MoPub mediation; no InMobi native custom event answers here, so it supports no ad.
package com.mopub.nativeads;

public class InMobiNativeAdRenderer extends NoAdRenderer {
    public InMobiNativeAdRenderer(ViewBinder viewBinder) {
        super(viewBinder.layoutId);
    }
}
