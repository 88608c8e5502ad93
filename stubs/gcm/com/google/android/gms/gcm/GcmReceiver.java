/*
 * Stand-in for Google Cloud Messaging's GcmReceiver, which is not served here. It does the one
 * thing the app relies on: a received message is handed to the app's own listener service.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The app's service that filters the same action gets the message with its extras.
        Intent message = new Intent(intent.getAction());
        message.setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            message.putExtras(intent.getExtras());
        }
        context.startService(message);
    }
}
