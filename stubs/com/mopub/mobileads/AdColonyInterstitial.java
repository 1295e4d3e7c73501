// Stand-in for the AdColony interstitial adapter of MoPub mediation; the app only tests for this type (no network of its kind answers here).
package com.mopub.mobileads;

public abstract class AdColonyInterstitial extends CustomEventInterstitial {
}
