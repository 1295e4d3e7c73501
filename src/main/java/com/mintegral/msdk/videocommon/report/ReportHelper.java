/*
 * Builds tracking report strings from ad campaign data and posts them to a reporting endpoint.
 * reportVideoEvent turns one campaign's video details into a single report string.
 * reportPendingEvents reads stored events under three keys from the event database and joins them
 * into one payload. Both hand their string to sendTrackingRequest, which wraps it with the unit
 * id, sends it, and only logs failures. The log tag is the only shared state, so the public
 * methods can be called in any order.
 */
package com.mintegral.msdk.videocommon.report;

import android.content.Context;
import android.text.TextUtils;

import com.mintegral.msdk.base.common.CommonConst;
import com.mintegral.msdk.base.common.net.http.CommonRequest;
import com.mintegral.msdk.base.common.net.http.RequestParams;
import com.mintegral.msdk.base.common.report.ReportParams;
import com.mintegral.msdk.base.common.report.request.ReportCallback;
import com.mintegral.msdk.base.common.report.request.ReportRequest;
import com.mintegral.msdk.base.db.DatabaseHelper;
import com.mintegral.msdk.base.db.ReportEventDao;
import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.base.entity.ReportData;
import com.mintegral.msdk.base.utils.DeviceUtil;
import com.mintegral.msdk.base.utils.LogUtil;

import java.util.List;

public class ReportHelper {
  private static final String TAG = "com.mintegral.msdk.videocommon.d.a";

  public static void reportVideoEvent(Context context, CampaignEx campaignEx, int videoWatchType,
      String unitId) {
    // Does nothing unless context and campaign are non-null and unitId is non-empty, and the
    // caller is never told a report was skipped.
    if (context != null && campaignEx != null && !TextUtils.isEmpty(unitId)) {
      // The network type is read once and used both as the numeric code and to derive its name, so
      // the two fields in the report always agree.
      int networkType = DeviceUtil.getNetworkType(context);
      int watchTime = campaignEx.getVideoLength();
      // The notice URL wins whenever it is non-null, even if it is empty; only a null notice URL
      // falls back to the click URL.
      String url = campaignEx.getNoticeUrl() != null ? campaignEx.getNoticeUrl()
          : campaignEx.getClickURL();
      ReportData reportData = new ReportData("2000023", networkType, watchTime, url, videoWatchType,
          campaignEx.getBty(), DeviceUtil.getNetworkTypeName(context, networkType));
      String reportUrlString = ReportData.buildReportString(reportData);
      sendTrackingRequest(context, reportUrlString, unitId);
    }

  }

  private static void sendTrackingRequest(final Context context, String reportUrlString,
      String unitId) {
    // Guards against a null context or an empty payload or unit id, in which case nothing is sent.
    if (context != null && !TextUtils.isEmpty(reportUrlString) && !TextUtils.isEmpty(unitId)) {
      try {
        CommonRequest reportRequest = new ReportRequest(context);
        RequestParams requestParams = ReportParams.create(reportUrlString, context, unitId);
        // Uses request method code 0 and the report endpoint constant; the callback only logs the
        // failure text, and success is ignored, so neither outcome reaches the caller.
        reportRequest.sendRequest(0, CommonConst.URL_HTTP_REPORT_OM_REQUEST, requestParams,
            new ReportCallback() {
              @Override
              public final void onFailed(String str) {
                LogUtil.d(TAG, str);
              }

              @Override
              public final void onSuccess(String str) {
              }
            });
      } catch (Exception e) {
        // Any exception while building or sending the request is printed, logged and swallowed.
        e.printStackTrace();
        LogUtil.d(TAG, e.getMessage());
      }
    }
  }

  public static void reportPendingEvents(Context context, String unitId) {
    if (context != null) {
      try {
        ReportEventDao cacheDatabase = ReportEventDao.getInstance(DatabaseHelper.getInstance(context));
        // Only flushes when more than 30 rows are stored, that is 31 or more, and unitId is
        // non-empty; with exactly 30 rows nothing is read or sent.
        if (cacheDatabase != null && cacheDatabase.getCount() > 30
            && !TextUtils.isEmpty(unitId)) {
          List<ReportData> placementList2025 = cacheDatabase
              .getByKey("2000025");
          List<ReportData> placementList2024 = cacheDatabase
              .getByKey("2000024");
          List<ReportData> placementList2044 = cacheDatabase
              .getByKey("2000044");
          // The first key is serialized with the list builder, the other two with the batch
          // builder.
          String jsonList2024 = ReportData.buildListReportString(placementList2024);
          String jsonList2025 = ReportData.buildBatchReportString(placementList2025);
          String jsonList2044 = ReportData.buildBatchReportString(placementList2044);

          // Non-empty strings are appended in fixed order with no separator between them.
          StringBuilder sb = new StringBuilder();
          if (!TextUtils.isEmpty(jsonList2024)) {
            sb.append(jsonList2024);
          }

          if (!TextUtils.isEmpty(jsonList2025)) {
            sb.append(jsonList2025);
          }

          if (!TextUtils.isEmpty(jsonList2044)) {
            sb.append(jsonList2044);
          }

          // If all three strings are empty the builder stays empty and no request is made.
          if (!TextUtils.isEmpty(sb.toString())) {
            sendTrackingRequest(context, sb.toString(), unitId);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
