// Stand-in for Mintegral's LogUtil: writes to android.util.Log.
package com.mintegral.msdk.base.utils;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
