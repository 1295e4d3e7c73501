/*
 * Requests one MoPub native ad to show as a full-screen interstitial and reports the outcome to an
 * AdEventListener. The constructor registers the listener in a static map under a random request
 * id. It then binds the ad's title, text, icon, main image, call-to-action and privacy icon to
 * views of one layout and sends the request. On success the ad is stored in a static map under the
 * same id and loaded is set. show then records a timestamp preference and starts an activity
 * carrying that id under the extra "iagi". Failures are turned into MoPubErrorCode values before
 * reaching the listener.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import app.callback.AdEventListener;
import co.caldeto.messenger.activity.MoPubInterstitialAdActivity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import th.com.sentsms.messenger.R;

public class MoPubInterstitialLoader {

	static {
		org.slf4j.LoggerFactory.getLogger(MoPubInterstitialLoader.class);
	}

	Activity activity;

	AdEventListener listener;

	int requestId;

	boolean loaded;

	/**
	 * Shared by all loaders and keyed by requestId; this class adds entries but never removes
	 * them.
	 */
	private static Map<Integer, NativeAd> nativeAds = new HashMap<>();

	private static Map<Integer, AdEventListener> listeners = new HashMap<>();

	public MoPubInterstitialLoader(final String adUnitId, final AdEventListener eventListener, Activity activity) {
		// Below API 16 the error is reported at once and the constructor returns. activity,
		// requestId and listener then stay unset and loaded stays false, so show returns early.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			eventListener.onAdError(MoPubErrorCode.UNSPECIFIED);
			return;
		}

		this.activity = activity;
		// The random id links the listener entry, the stored ad and the intent extra.
		requestId = new Random().nextInt();
		listener = eventListener;
		addListener(listener);
		MoPubNative moPubNative = new MoPubNative(activity, adUnitId, new MoPubNative.MoPubNativeNetworkListener() {
			@Override
			public void onNativeFail(NativeErrorCode errorCode) {
				// Map NativeErrorCode to MoPubErrorCode
				MoPubErrorCode moPubErrorCode = MoPubErrorCode.UNSPECIFIED;
				// Codes are compared one by one; for example NETWORK_INVALID_REQUEST becomes
				// ADAPTER_CONFIGURATION_ERROR, and any code not listed becomes UNSPECIFIED.
				if (NativeErrorCode.NETWORK_NO_FILL.equals(errorCode)) {
					moPubErrorCode = MoPubErrorCode.NO_FILL;
				} else if (NativeErrorCode.NETWORK_TIMEOUT.equals(errorCode)) {
					moPubErrorCode = MoPubErrorCode.NETWORK_TIMEOUT;
				} else if (NativeErrorCode.NETWORK_INVALID_REQUEST.equals(errorCode)) {
					moPubErrorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
				} else if (NativeErrorCode.CONNECTION_ERROR.equals(errorCode)) {
					moPubErrorCode = MoPubErrorCode.NO_CONNECTION;
				} else if (NativeErrorCode.EMPTY_AD_RESPONSE.equals(errorCode)) {
					moPubErrorCode = MoPubErrorCode.SERVER_ERROR;
				}
				eventListener.onAdError(moPubErrorCode);
			}

			@Override
			public void onNativeLoad(NativeAd ad) {
				loaded = true;
				// Clicks are passed to the listener; impressions are ignored.
				ad.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
					@Override
					public void onClick(final View view) {
						eventListener.onAdClicked();
					}

					@Override
					public void onImpression(final View view) {
					}
				});

				// The ad is stored before onAdLoaded fires, so a listener that reacts right away
				// already finds it in the map.
				nativeAds.put(requestId, ad);

				eventListener.onAdLoaded();
			}
		});

		// The renderer is registered before makeRequest so that a loaded ad can be drawn into the
		// interstitial_ad_mopub layout with these view ids.
		moPubNative.registerAdRenderer(new MoPubStaticNativeAdRenderer(
				new ViewBinder.Builder(R.layout.interstitial_ad_mopub).iconImageId(R.id.ad_icon_imageview)
						.mainImageId(R.id.ad_image_imageview).titleId(R.id.ad_title_textview)
						.textId(R.id.ad_description_textview).callToActionId(R.id.ad_button)
						.privacyInformationIconImageId(R.id.ad_choices_imageview).build()));
		// Asks only for the five assets that the view binder has views for.
		moPubNative.makeRequest(new RequestParameters.Builder()
				.desiredAssets(EnumSet.of(RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT,
						RequestParameters.NativeAdAsset.ICON_IMAGE, RequestParameters.NativeAdAsset.MAIN_IMAGE,
						RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT))
				.build());
	}

	private void addListener(AdEventListener listener) {
		listeners.put(requestId, listener);
	}

	public static Map<Integer, NativeAd> getNativeAds() {
		return nativeAds;
	}

	public static Map<Integer, AdEventListener> getListeners() {
		return listeners;
	}

	public void show() {
		// A load that failed, or has not finished yet, makes this a silent no-op.
		if (!loaded) {
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// The time of the latest interstitial launch is saved synchronously under "ltiaws", shared
		// with the Mintegral loader.
		sp.edit().putLong("ltiaws", System.currentTimeMillis()).commit();

		Intent intent = new Intent(activity, MoPubInterstitialAdActivity.class);
		intent.putExtra("iagi", requestId);
		activity.startActivity(intent);

		listener.onAdShown();
	}

}
