/*
 * Starts the Mintegral SDK, asks it for one native ad, and on success stores the first campaign
 * with its handler in a static map under a random request id. The same id keys a static listener
 * map filled in the constructor. Loading runs asynchronously, so show does nothing until the load
 * callback has set loaded. Once loaded, show records a timestamp preference, starts an activity
 * with the id under the extra "iagi", and tells the listener the ad was shown.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.callback.AdEventListener;
import app.settings.MintegralAd;
import co.caldeto.messenger.activity.MintegralInterstitialAdActivity;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.Frame;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MtgNativeHandler;
import com.mintegral.msdk.out.NativeListener;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MintegralInterstitialLoader {

	static {
		org.slf4j.LoggerFactory.getLogger(MintegralInterstitialLoader.class);
	}

	AdEventListener listener;

	int requestId;

	Activity activity;

	boolean loaded;

	/**
	 * Shared by every loader and keyed by requestId; this class only adds entries, so anything
	 * removing them must use the map from getCampaigns.
	 */
	private static Map<Integer, MintegralAd> campaigns = new HashMap<>();

	private static Map<Integer, AdEventListener> listeners = new HashMap<>();

	public MintegralInterstitialLoader(String unitId, String appId, String appKey, final AdEventListener eventListener,
			Activity activity) {
		MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
		Map<String, String> map = sdk.getMTGConfigurationMap(appId, appKey);
		// The consent value is chosen from MoPub's consent state: 0 when personal information may
		// not be collected, 1 otherwise. It is set before init runs.
		if (!MoPub.canCollectPersonalInformation()) {
			sdk.setUserPrivateInfoType(activity, "authority_all_info", 0);
		} else {
			sdk.setUserPrivateInfoType(activity, "authority_all_info", 1);
		}
		sdk.init(map, activity);

		this.activity = activity;
		// A random int that ties this load to its entries in both static maps and to the extra in
		// the launch intent.
		requestId = new Random().nextInt();
		listener = eventListener;
		addListener(listener);

		final Map<String, Object> properties = MtgNativeHandler.getNativeProperties(unitId);
		// Asks for a single ad; only the first campaign in the result is kept in any case.
		properties.put("ad_num", 1);
		final MtgNativeHandler handler = new MtgNativeHandler(properties, activity);
		handler.setAdListener(new NativeListener.NativeAdListener() {
			@Override
			public void onAdClick(Campaign campaign) {
				eventListener.onAdClicked();
			}

			@Override
			public void onAdFramesLoaded(List<Frame> list) {
			}

			@Override
			public void onLoggingImpression(int type) {
			}

			@Override
			public void onAdLoadError(String message) {
				eventListener.onAdError(MoPubErrorCode.UNSPECIFIED);
			}

			@Override
			public void onAdLoaded(List<Campaign> campaignList, int template) {
				// A null or empty result is reported as NO_FILL and leaves loaded false, so a
				// later show returns without doing anything.
				if (campaignList == null || campaignList.isEmpty()) {
					eventListener.onAdError(MoPubErrorCode.NO_FILL);
					return;
				}

				// The listener hears onAdLoaded before the campaign is put in the map.
				loaded = true;
				eventListener.onAdLoaded();

				Campaign nativeObject = campaignList.get(0);
				MintegralAd mintegralAd = new MintegralAd(handler, nativeObject);
				campaigns.put(requestId, mintegralAd);
			}
		});

		// Returns at once; the callbacks above fire later.
		handler.load();
	}

	private void addListener(AdEventListener listener) {
		listeners.put(requestId, listener);
	}

	public static Map<Integer, MintegralAd> getCampaigns() {
		return campaigns;
	}

	public static Map<Integer, AdEventListener> getListeners() {
		return listeners;
	}

	public void show() {
		// Each call after loading starts another activity and fires onAdShown again; no state here
		// stops repeated shows.
		if (!loaded) {
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// commit writes the time synchronously, so the stored value is in place before the
		// activity starts.
		sp.edit().putLong("ltiaws", System.currentTimeMillis()).commit();

		Intent intent = new Intent(activity, MintegralInterstitialAdActivity.class);
		intent.putExtra("iagi", requestId);
		activity.startActivity(intent);

		listener.onAdShown();
	}

}
