/*
 * On every broadcast it receives, starts IrisGcmIDHandler so the stored GCM token is sent to the
 * server again with the device's current language. On devices older than Lollipop, it then ends
 * the whole process.
 */
package com.ixravio.iris.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class IrisGcmLocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, IrisGcmIDHandler.class));

        //ends the process on devices below Lollipop
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            System.exit(0);
        }
    }
}
