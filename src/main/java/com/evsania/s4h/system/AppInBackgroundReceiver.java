package com.evsania.s4h.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Answers each received broadcast with an APP_IN_BACKGROUND_CONFIRMATION broadcast that carries
 * the same SOURCE_KEY value, so the sender can tell which request was confirmed.
 */
public class AppInBackgroundReceiver extends BroadcastReceiver {
    public static final String APP_IN_BACKGROUND_CONFIRMATION = "com.evsania.s4h.system.APP_IN_BACKGROUND_CONFIRMATION";
    public static final String BACKGROUND_RECIVER = "com.evsania.s4h.system.BACKGROUND_RECEIVER";
    public static final String SOURCE_KEY = "SOURCE_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields null, and that null is passed on unchanged in the confirmation.
        final String sourceName = intent.getStringExtra(SOURCE_KEY);
        confirmNotification(context, sourceName);
    }

    private void confirmNotification(Context context, String sourceName) {
        final Intent confirmation = new Intent(APP_IN_BACKGROUND_CONFIRMATION);
        confirmation.putExtra(SOURCE_KEY, sourceName);
        context.sendBroadcast(confirmation);
    }
}
