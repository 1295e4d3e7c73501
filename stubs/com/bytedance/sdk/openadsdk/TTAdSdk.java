// Stand-in for Pangle's TTAdSdk: init keeps the settings; no network.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdManager adManager = new TTAdManager();
    private static TTAdConfig config;

    public static void init(Context context, TTAdConfig adConfig) {
        // Only stores it; Pangle's init starts the SDK.
        config = adConfig;
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }
}
