/*
 * Initializes the app with the application context when AppState.getPremiumUnlocked() is false,
 * then hands the broadcast unchanged to WapPushReceiver's handling.
 */
package co.caldeto.messenger;

import android.content.Context;
import android.content.Intent;

import app.mms.push.WapPushReceiver;
import app.settings.AppState;
import app.util.MessengerUtils;

public class MmsMessageReceiver extends WapPushReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!AppState.getPremiumUnlocked()) {
            MessengerUtils.initApp(context.getApplicationContext());
        }

        super.onReceive(context, intent);
    }
}
