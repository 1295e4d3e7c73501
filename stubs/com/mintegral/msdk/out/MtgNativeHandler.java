// Stand-in for Mintegral's MtgNativeHandler: a load answers with one plain Campaign, no network.
package com.mintegral.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtgNativeHandler {
    private final Map<String, Object> properties;
    private NativeListener.NativeAdListener adListener;

    public MtgNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
    }

    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void setAdListener(NativeListener.NativeAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Ignores the unit id in properties and always answers on the main thread with one Campaign
     * and template 0, never onAdLoadError; Mintegral loads campaigns over the network.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    List<Campaign> campaigns = new ArrayList<Campaign>();
                    campaigns.add(new Campaign());
                    adListener.onAdLoaded(campaigns, 0);
                }
            }
        });
    }

    public void registerView(View view, List<View> clickableViews, final Campaign campaign) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (adListener != null) {
                    adListener.onAdClick(campaign);
                }
            }
        };
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(click);
        }
        if (adListener != null) {
            adListener.onLoggingImpression(0);
        }
    }
}
