/*
 * Delegates every broadcast unchanged to SmsReceiver.onReceive and adds no handling of its own.
 * Unlike its sibling receivers, it does not call MessengerUtils.initApp first.
 */
package co.caldeto.messenger;

import android.content.Context;
import android.content.Intent;

import app.mms.push.SmsReceiver;

import org.slf4j.LoggerFactory;

public class SmsMessageReceiver extends SmsReceiver {

    // Requests a logger for this class; the result is not kept
    static {
        LoggerFactory.getLogger(SmsMessageReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);
    }
}
