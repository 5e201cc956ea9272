package com.evsania.s4h.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Runs an action each time the screen turns on or off, as a press of the power button does.
 */
public class ScreenSwitchReceiver extends BroadcastReceiver {
    private final Context _context;
    private final Runnable _action;

    /**
     * Registers at once with the given context; cleanup unregisters.
     */
    public ScreenSwitchReceiver(Context context, Runnable action) {
        _context = context;
        _action = action;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered at runtime, not ones
        // declared in the manifest.
        _context.registerReceiver(this, filter);
    }

    public void cleanup() {
        // Call once: unregistering a receiver that is no longer registered throws
        // IllegalArgumentException.
        _context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Both directions run the same action, which does not learn which one happened.
        if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
            _action.run();
        }
    }
}
