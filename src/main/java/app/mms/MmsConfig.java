/*
 * Static MMS settings. The maximum size is read from the config store on every call, so a changed
 * setting applies from the next call on.
 */
package app.mms;

import app.settings.AppState;

public class MmsConfig {

    // Extra carrier HTTP headers; none are configured.
    public static String getHttpParams() {
        return "";
    }

    public static int getMaxMessageSize() {
        return AppState.getConfigStore().maxMmsSize;
    }
}
