// Stand-in for Mintegral's CommonConst (report address name; the stand-in sends nothing).
package com.mintegral.msdk.base.common;

public class CommonConst {
    public static final String URL_HTTP_REPORT_OM_REQUEST = "om-report";
}
