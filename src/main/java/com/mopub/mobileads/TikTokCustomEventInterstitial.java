/*
 * Adapts a full-screen video ad SDK to the mediation interstitial contract. loadInterstitial
 * checks the server extras, initializes the SDK once per process through a static flag, and then
 * requests a portrait full-screen video for the unit. The load callback stores the ad and attaches
 * an interaction listener before reporting the ad as loaded. SDK error codes are translated into
 * mediation error codes through the ErrorCode constants. showInterstitial reads the stored ad,
 * context and listener, so it needs a completed load.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.settings.AppState;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import java.util.Map;

public class TikTokCustomEventInterstitial extends CustomEventInterstitial {
	/**
	 * Static, so it is shared by every instance; after the first initialization, later appId and
	 * appName values are ignored.
	 */
	private static boolean sdkInitialized = false;
	TTFullScreenVideoAd fullScreenVideoAd;
	Context context;
	CustomEventInterstitialListener listener;

	/**
	 * SDK numeric error codes that onError translates; any code not listed here falls through to
	 * UNSPECIFIED.
	 */
	public static class ErrorCode {
		public static final int NO_AD = 20001;
		public static final int CONTENT_TYPE = 40000;
		public static final int REQUEST_PB_ERROR = 40001;
		public static final int ADSLOT_EMPTY = 40004;
		public static final int INVALID_AD_ID = 40006;
		public static final int RELATION_BETWEEN_APP_ID_UNIT_ID_INVALID = 40016;
	}

	public static void initializeSdk(String appId, String appName, Context context) {
		// The SDK is initialized only once per process
		if (sdkInitialized) {
			return;
		}

		// Debug mode follows the app's trial state, multi-process support is off, and pages may
		// show over the lock screen.
		TTAdSdk.init(context, new TTAdConfig.Builder()
				.appId(appId)
				.useTextureView(false)// Whether to use TextureView for playback
				.appName(appName)
				.titleBarTheme(1)
				.allowShowPageWhenScreenLock(true)
				.debug(AppState.getTrialActive())
				.supportMultiProcess(false)
				.build());
		// The flag is set only after init returns, so if init throws it stays false and the next
		// load tries again.
		sdkInitialized = true;
	}

	@Override
	protected void loadInterstitial(Context context,
									final CustomEventInterstitialListener customEventInterstitialListener,
									Map<String, Object> localExtras,
									Map<String, String> serverExtras) {
		this.context=context;
		this.listener=customEventInterstitialListener;
		String appId = serverExtras.get("appId");
		String appName = serverExtras.get("appName");
		String unitId = serverExtras.get("unitId");

		// Only appId and unitId are required; appName is not checked and is passed through as is.
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(unitId)) {
			customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			return;
		}

		initializeSdk(appId, appName, context);

		// Create an ad request.
		TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
		// Uses unitId as the code id, allows deep links, and asks for a 1080x1920 image size with
		// orientation 1.
		mTTAdNative.loadFullScreenVideoAd(
				new AdSlot.Builder()
						.setCodeId(unitId)
						.setSupportDeepLink(true)
						.setImageAcceptedSize(1080, 1920)
						.setOrientation(1)
						.build(), new TTAdNative.FullScreenVideoAdListener() {
					@Override
					public void onError(int code, String message) {
						// Example: 20001 becomes NO_FILL, 40016 a configuration error, 40001 a
						// server error, and an unlisted code such as 50000 becomes UNSPECIFIED.
						if (code == ErrorCode.NO_AD) {
							customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
						} else if (code == ErrorCode.ADSLOT_EMPTY || code == ErrorCode.INVALID_AD_ID || code == ErrorCode.RELATION_BETWEEN_APP_ID_UNIT_ID_INVALID) {
							customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
						} else if (code == ErrorCode.CONTENT_TYPE || code == ErrorCode.REQUEST_PB_ERROR) {
							customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.SERVER_ERROR);
						} else {
							customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
						}
					}

					@Override
					public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
						fullScreenVideoAd=ad;
						// The interaction listener is attached before onInterstitialLoaded, so
						// clicks and closes are forwarded from the first show; show, completion
						// and skip events are ignored.
						fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
							@Override
							public void onAdShow() {}

							@Override
							public void onAdVideoBarClick() {
								customEventInterstitialListener.onInterstitialClicked();
							}

							@Override
							public void onAdClose() {
								customEventInterstitialListener.onInterstitialDismissed();
							}

							@Override
							public void onVideoComplete() {}

							@Override
							public void onSkippedVideo() {}
						});

						customEventInterstitialListener.onInterstitialLoaded();
					}

					@Override
					public void onFullScreenVideoCached() {}
				});
	}

	@Override
	protected void showInterstitial() {
		// Shown is reported to the mediation listener before the SDK is asked to display the ad,
		// using the stored context cast to Activity.
		listener.onInterstitialShown();
		fullScreenVideoAd.showFullScreenVideoAd((Activity)context);
	}

	@Override
	protected void onInvalidate() {}
}
