/*
 * Posts a fixed alarm notification with the launcher icon and a localized title and text whenever
 * any broadcast arrives; the content of the received intent is ignored.
 */
package com.evsania.s4h.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evsania.s4h.R;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        setupNotification(context);
    }

    private void setupNotification(Context context) {
        final Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.notification_alarm_title))
                .setContentText(context.getString(R.string.notification_alarm_text))
                .build();
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed ID means each new broadcast replaces the earlier alarm notification instead of
        // stacking another one.
        final int NOTIFICATION_ID = 100;
        manager.notify(NOTIFICATION_ID, notification);
    }
}
