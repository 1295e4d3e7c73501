// Stand-in for Mintegral's CommonRequest: no report leaves the device; each request is answered as delivered.
package com.mintegral.msdk.base.common.net.http;

import android.content.Context;

import com.mintegral.msdk.base.common.report.request.ReportCallback;

public class CommonRequest {

    public CommonRequest(Context context) {
    }

    /**
     * Sends nothing and always succeeds, unlike a real HTTP request.
     */
    public void sendRequest(int method, String url, RequestParams params, ReportCallback callback) {
        callback.onSuccess("");
    }
}
