/*
 * Builds, shows and cancels the app's notifications through the system NotificationManager. Each
 * kind has its own fixed id, so showing it again replaces the earlier one and removing it cancels
 * only that one. The show methods pass through showNotification and preBuildNotification, which
 * sets the launcher icon, title and text before notify. The app-running notification is returned
 * rather than posted here, and appRunningId gives the id a caller posts it under. Brand text comes
 * from formatBrand, which fills the brand name into a string resource.
 */
package com.evsania.s4h.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.evsania.s4h.R;

public class NotificationUtils {

    /**
     * The ids are distinct, so notify or cancel with one kind's id never affects another kind.
     */
    private final static int ALARM_ID = 100;
    private final static int APP_RUNNING_ID = 101;
    private final static int VERIFICATION_FAILED_ID = 102;
    private final static int AUTOSTART_VERIFICATION = 103;

    public static void showAlarmNotification(Context context) {
        showNotification(context,
                context.getString(R.string.notification_alarm_text),
                context.getString(R.string.notification_alarm_title), ALARM_ID);
    }

    public static void removeAlarmNotification(Context context) {
        removeNotification(context, ALARM_ID);
    }

    public static Notification getAppRunningNotification(Context context, Intent onClickIntent) {
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
        // replace its extras with those of the newest intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, onClickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String contentText = formatBrand(context, context.getString(R.string.brand_name_protecting_you));
        // preBuildNotification takes the text before the title, so the tap-to-open string becomes
        // the body and the branded string becomes the title.
        return preBuildNotification(context, context.getString(R.string.tap_to_open_application), contentText)
                .setContentIntent(contentIntent).build();
    }

    @NonNull
    private static NotificationCompat.Builder preBuildNotification(Context context,
                                                                   String contentText, String contentTitle) {
        return new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(contentTitle).setContentText(contentText);
    }

    private static void showNotification(Context context, String contentText, String contentTitle,
                                                    int notificationId) {
        Notification notification = preBuildNotification(context, contentText, contentTitle).build();
        notificationManager(context).notify(notificationId, notification);
    }

    public static void showVerificationFailedNotification(Context applicationContext,
                                                          String infoLine) {
        // The caller's info line becomes the body, under the shared attention title.
        NotificationUtils.showNotification(applicationContext, infoLine,
                applicationContext.getString(R.string.attention),
                NotificationUtils.VERIFICATION_FAILED_ID);
    }

    public static void showAutostartVerificationNotification(Context applicationContext) {

        NotificationUtils.showNotification(
                applicationContext,
                formatBrand(applicationContext,
                        applicationContext.getString(R.string.brand_name_checking_license)),
                applicationContext.getString(R.string.attention),
                NotificationUtils.AUTOSTART_VERIFICATION
        );
    }

    public static int appRunningId() {
        return APP_RUNNING_ID;
    }

    public static void removeAutostartVerificationNotification(Context applicationContext) {
        removeNotification(applicationContext, AUTOSTART_VERIFICATION);
    }

    /**
     * target is used as a format pattern, and its first specifier receives the brand name. A
     * pattern without a specifier comes back unchanged, and a literal percent sign in it must be
     * written as %%.
     */
    private static String formatBrand(Context context, String target) {
        return String.format(
                target,
                context.getString(
                    R.string.brand_name_no_space
            )
        );
    }

    private static void removeNotification(Context context, int notificationId) {
        notificationManager(context).cancel(notificationId);
    }

    private static NotificationManager notificationManager(Context context) {
        return  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
