/*
 * Runs the app's initialization on any broadcast this receiver gets, whatever its action; the
 * intent's contents are not read.
 */
package co.caldeto.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.MessengerUtils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MessengerUtils.initApp(context);
    }
}
