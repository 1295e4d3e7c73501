// Stand-in for Mintegral's RequestParams (the fields of one report request).
package com.mintegral.msdk.base.common.net.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    public final Map<String, String> params = new LinkedHashMap<String, String>();

    public void add(String key, String value) {
        params.put(key, value);
    }
}
