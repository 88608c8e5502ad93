package com.ixravio.iris.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.ixravio.iris.R;
import com.ixravio.iris.web_view.IrisPortalWebViewActivity;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.concurrent.atomic.AtomicInteger;

public class IrisGcmListenerService extends GcmListenerService {
    /**
     * Increments per message, so each notification gets its own ID and none replaces an earlier
     * one; the count restarts with the process.
     */
    private static AtomicInteger messageID = new AtomicInteger();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The content intent set here is overwritten by setContentIntent further down.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(data.getString("title"))
                        .setContentText(data.getString("body"))
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                        .setDefaults(Notification.DEFAULT_ALL);

        //set destination when opening the application
        Intent resultIntent = new Intent(this, IrisPortalWebViewActivity.class);
        // All message fields, title and body included, reach the activity as extras.
        resultIntent.putExtras(data);


        //ensures navigation retains context of back button, through parent navigation defined in manifest
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(IrisPortalWebViewActivity.class);

        //defines overlays to navigate to
        stackBuilder.addNextIntent(resultIntent);
        // The request code is this notification's ID, so each notification keeps its own
        // PendingIntent and opens with its own message's data.
        int notificationID = messageID.getAndIncrement();
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationID,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);


        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        notificationManager.notify(notificationID, builder.build());
    }
}
