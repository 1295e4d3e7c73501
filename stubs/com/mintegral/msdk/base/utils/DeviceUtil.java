// Stand-in for Mintegral's DeviceUtil (network type of the device).
package com.mintegral.msdk.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtil {

    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    public static String getNetworkTypeName(Context context, int networkType) {
        return networkType == ConnectivityManager.TYPE_WIFI ? "wifi" : networkType == -1 ? "none" : "mobile";
    }
}
