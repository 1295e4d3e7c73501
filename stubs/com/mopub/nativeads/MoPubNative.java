// Stand-in for MoPub's MoPubNative: no ad server is called, each request runs the custom event named in customEventClassName.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoPubNative {
    public static String customEventClassName = "com.mopub.nativeads.MoPubCustomEventNative";

    private final Context context;
    private final String adUnitId;
    private final MoPubNativeNetworkListener listener;
    private final List<MoPubAdRenderer> renderers = new ArrayList<MoPubAdRenderer>();
    private Map<String, Object> localExtras = new HashMap<String, Object>();

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
        renderers.add(renderer);
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras;
    }

    /**
     * The requestParameters argument is ignored, unlike MoPub, which sends the desired assets with
     * the ad request.
     */
    public void makeRequest(RequestParameters requestParameters) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCustomEvent();
            }
        });
    }

    private void loadCustomEvent() {
        CustomEventNative customEvent;
        try {
            customEvent = (CustomEventNative) Class.forName(customEventClassName).newInstance();
        } catch (Exception e) {
            listener.onNativeFail(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // In MoPub these server extras come from the ad server's response; here every key just
        // carries the ad unit id.
        Map<String, String> serverExtras = new HashMap<String, String>();
        serverExtras.put("unitId", adUnitId);
        serverExtras.put("appId", adUnitId);
        serverExtras.put("appName", adUnitId);
        customEvent.loadNativeAd(context, new CustomEventNative.CustomEventNativeListener() {
            @Override
            public void onNativeAdLoaded(BaseNativeAd nativeAd) {
                for (MoPubAdRenderer renderer : renderers) {
                    if (renderer.supports(nativeAd)) {
                        listener.onNativeLoad(new NativeAd(nativeAd, renderer));
                        return;
                    }
                }
                listener.onNativeFail(NativeErrorCode.NATIVE_RENDERER_CONFIGURATION_ERROR);
            }

            @Override
            public void onNativeAdFailed(NativeErrorCode errorCode) {
                listener.onNativeFail(errorCode);
            }
        }, localExtras, serverExtras);
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }
}
