// Stand-in for AppBrain (the SDK entry point): init(Context), and getAds(), its ad service, whose wrapListAdapter(...) wraps a list adapter with offers.
package com.appbrain;

import android.content.Context;
import android.widget.ListAdapter;

public class AppBrain {
    private static final AppBrain ads = new AppBrain();
    private static boolean initialized;

    public static void init(Context context) {
        // Only sets a flag, unlike AppBrain's init, which starts the SDK.
        initialized = true;
    }

    public static AppBrain getAds() {
        return ads;
    }

    public AdListAdapter wrapListAdapter(Context context, ListAdapter adapter, int layoutId, int iconId, int titleId, int descriptionId) {
        return new AdListAdapter(context, adapter, layoutId, iconId, titleId, descriptionId);
    }
}
