// Stand-in for Mintegral's ReportRequest (a CommonRequest for tracking reports).
package com.mintegral.msdk.base.common.report.request;

import android.content.Context;

import com.mintegral.msdk.base.common.net.http.CommonRequest;

public class ReportRequest extends CommonRequest {

    public ReportRequest(Context context) {
        super(context);
    }
}
