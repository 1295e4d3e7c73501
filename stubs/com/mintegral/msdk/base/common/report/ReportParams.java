// Stand-in for Mintegral's ReportParams: builds the parameters of one tracking report.
package com.mintegral.msdk.base.common.report;

import android.content.Context;

import com.mintegral.msdk.base.common.net.http.RequestParams;

public class ReportParams {

    public static RequestParams create(String data, Context context, String unitId) {
        RequestParams params = new RequestParams();
        params.add("data", data);
        params.add("unit_id", unitId);
        return params;
    }
}
