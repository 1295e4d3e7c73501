package co.caldeto.messenger;

import android.content.Context;
import android.content.Intent;

import app.mms.push.SmsReceiver;

import j.b.c_2;

public class SmsMessageReceiver extends SmsReceiver {

    // Requests a logger for this class; the result is not kept
    static {
        c_2.a(SmsMessageReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);
    }
}
