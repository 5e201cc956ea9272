package com.evsania.s4h.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Answers each received broadcast with an APP_IN_BACKGROUND_CONFIRMATION broadcast that carries
 * the received extras, SOURCE_KEY among them, so the sender can tell which request was confirmed.
 */
public class AppInBackgroundReceiver extends BroadcastReceiver {
    public static final String APP_IN_BACKGROUND_CONFIRMATION = "com.evsania.s4h.system.APP_IN_BACKGROUND_CONFIRMATION";
    public static final String BACKGROUND_RECIVER = "com.evsania.s4h.system.BACKGROUND_RECEIVER";
    public static final String SOURCE_KEY = "SOURCE_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        confirmNotification(context, intent);
    }

    private void confirmNotification(Context context, Intent received) {
        final Intent confirmation = new Intent(APP_IN_BACKGROUND_CONFIRMATION);
        confirmation.putExtras(received);
        context.sendBroadcast(confirmation);
    }
}
