// Stand-in for the MoPub SDK entry point (com.mopub.common.MoPub): initialization answers at once, no network.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {

    /**
     * Ignores the configuration and always finishes, unlike MoPub, which contacts its servers
     * first.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    /** No consent dialog runs in the stand-in, so no consent to collect personal information is given. */
    public static boolean canCollectPersonalInformation() {
        return false;
    }
}
