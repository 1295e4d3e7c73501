// Stand-in for the Facebook Audience Network interstitial adapter of MoPub mediation; the app only tests for this type (no network of its kind answers here).
package com.mopub.mobileads;

public abstract class FacebookInterstitial extends CustomEventInterstitial {
}
