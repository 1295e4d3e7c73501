// Stand-in for MoPub's MoPubLog: writes to android.util.Log.
package com.mopub.common.logging;

import android.util.Log;

public class MoPubLog {

    public enum AdapterLogEvent {
        CUSTOM_WITH_THROWABLE
    }

    public static void log(AdapterLogEvent event, String message, Throwable throwable) {
        Log.w("MoPub", event + ": " + message, throwable);
    }
}
