// Stand-in for MoPub's own (HTML) interstitial of MoPub mediation; the app only tests for this type (no network of its kind answers here).
package com.mopub.mobileads;

public abstract class ResponseBodyInterstitial extends CustomEventInterstitial {
}
