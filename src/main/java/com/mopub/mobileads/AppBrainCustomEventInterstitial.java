/*
 * Adapts a builder-style interstitial SDK to the mediation interstitial contract. loadInterstitial
 * stores the context and listener, registers callbacks that forward load, failure, click and
 * dismiss events, and starts a preload. showInterstitial later reads the stored builder, context
 * and listener, so loadInterstitial must run first.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.appbrain.AdId;
import com.appbrain.InterstitialBuilder;
import com.appbrain.InterstitialListener;

import java.util.Map;

public class AppBrainCustomEventInterstitial extends CustomEventInterstitial {

	private InterstitialBuilder appBrainInterstitial;
	Context context;
	CustomEventInterstitialListener listener;

	@Override
	protected void loadInterstitial(Context context, final CustomEventInterstitialListener customEventInterstitialListener,
									Map<String, Object> localExtras, Map<String, String> serverExtras) {
		this.context=context;
		listener=customEventInterstitialListener;
		final InterstitialBuilder interstitial = InterstitialBuilder.create();
		interstitial.setAdId(AdId.INTERSTITIAL);
		interstitial.setListener(new InterstitialListener() {
			@Override
			public void onAdLoaded() {
				customEventInterstitialListener.onInterstitialLoaded();
			}

			@Override
			public void onAdFailedToLoad(InterstitialListener.InterstitialError error) {
				// Every SDK load error maps to UNSPECIFIED, and the SDK's error detail is dropped.
				customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
			}

			@Override
			public void onClick() {
				customEventInterstitialListener.onInterstitialClicked();
			}

			@Override
			public void onDismissed(boolean b) {
				customEventInterstitialListener.onInterstitialDismissed();
			}

			@Override
			public void onPresented() {}
		});
		interstitial.preload(context);
		appBrainInterstitial=interstitial;
	}

	@Override
	protected void showInterstitial() {
		// A true result reports shown; false reports a failure with UNSPECIFIED instead.
		if(appBrainInterstitial.show(context))
			listener.onInterstitialShown();
		else
			listener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
	}

	@Override
	protected void onInvalidate() {}
}
