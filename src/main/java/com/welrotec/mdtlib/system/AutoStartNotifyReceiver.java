package com.welrotec.mdtlib.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that tells its subclass when the device has finished booting. It must be declared
 * in the manifest with a BOOT_COMPLETED filter (and the RECEIVE_BOOT_COMPLETED permission).
 */
public abstract class AutoStartNotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts that reach the receiver are ignored.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Runs inside onReceive, so long work must go elsewhere: the process may be killed
            // soon after onReceive returns.
            onBootCompleted(context);
        }
    }

    /**
     * Runs on the main thread once the device has booted.
     */
    public abstract void onBootCompleted(Context context);
}
