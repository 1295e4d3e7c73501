// Stand-in for Mintegral's ReportData: one report event and its text form.
package com.mintegral.msdk.base.entity;

import android.net.Uri;

import java.util.List;

public class ReportData {
    final String key;
    final int networkType;
    final int watchTime;
    final String url;
    final int videoWatchType;
    final int bty;
    final String networkTypeName;

    public ReportData(String key, int networkType, int watchTime, String url, int videoWatchType, int bty, String networkTypeName) {
        this.key = key;
        this.networkType = networkType;
        this.watchTime = watchTime;
        this.url = url;
        this.videoWatchType = videoWatchType;
        this.bty = bty;
        this.networkTypeName = networkTypeName;
    }

    public static String buildReportString(ReportData data) {
        return "key=" + data.key + "&network_type=" + data.networkType + "&network_str=" + Uri.encode(data.networkTypeName)
                + "&watch_time=" + data.watchTime + "&url=" + Uri.encode(data.url) + "&type=" + data.videoWatchType
                + "&bty=" + data.bty + "\n";
    }

    public static String buildListReportString(List<ReportData> list) {
        return buildBatchReportString(list);
    }

    public static String buildBatchReportString(List<ReportData> list) {
        StringBuilder sb = new StringBuilder();
        for (ReportData data : list) {
            sb.append(buildReportString(data));
        }
        return sb.toString();
    }
}
