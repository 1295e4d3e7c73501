// Stand-in for Mintegral's report request callback.
package com.mintegral.msdk.base.common.report.request;

public interface ReportCallback {
    void onFailed(String message);

    void onSuccess(String response);
}
