// Stand-in for the Mintegral SDK object (configuration, consent, init); it calls no network.
package com.mintegral.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MIntegralSDK {
    private final Map<String, Integer> privateInfoTypes = new HashMap<String, Integer>();
    private boolean initialized;

    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void setUserPrivateInfoType(Context context, String key, int type) {
        privateInfoTypes.put(key, type);
    }

    /**
     * Ignores the configuration and context and only sets a flag; Mintegral's init starts the SDK
     * with these keys.
     */
    public void init(Map<String, String> configuration, Context context) {
        initialized = true;
    }
}
