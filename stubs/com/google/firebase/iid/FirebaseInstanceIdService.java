package com.google.firebase.iid;

// Stand-in for the push service's token service (outside code, not served here).

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Starting it with the action INSTANCE_ID_EVENT reports a token refresh through onTokenRefresh().
 */
public class FirebaseInstanceIdService extends Service {
    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    /**
     * Called when the token has changed; subclasses resend it.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
