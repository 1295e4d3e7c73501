// Stand-in for AppBrain (SDK entry point, named g_2 as the code calls it): a(Context) = init, a() = its ad service, whose a(...) wraps a list adapter with offers.
package com.appbrain;

import android.content.Context;
import android.widget.ListAdapter;

public class g_2 {
    private static final g_2 ads = new g_2();
    private static boolean initialized;

    public static void a(Context context) {
        initialized = true;
    }

    public static g_2 a() {
        return ads;
    }

    public c_2 a(Context context, ListAdapter adapter, int layoutId, int iconId, int titleId, int descriptionId) {
        return new c_2(context, adapter, layoutId, iconId, titleId, descriptionId);
    }
}
