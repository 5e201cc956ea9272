package com.google.firebase.messaging;

// Stand-in for the push service's messaging service (outside code, not served here).

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Delivers a push message: starting it with the action MESSAGING_EVENT turns the intent's string
 * extras into the message data (the extra "from" into its sender) and calls onMessageReceived.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String EXTRA_FROM = "from";

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            // Called on the main thread here; the push service calls onMessageReceived on a
            // background thread.
            onMessageReceived(toMessage(intent));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    private static RemoteMessage toMessage(Intent intent) {
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!EXTRA_FROM.equals(key) && value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        return new RemoteMessage(intent.getStringExtra(EXTRA_FROM), data);
    }
}
