package com.evsania.s4h.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.annimon.stream.function.Consumer;

import java.util.Map;
import com.evsania.s4h.system.AppInBackgroundReceiver;

/**
 * Passes received broadcasts to the callback registered for their source key
 */
public class BackgroundReceiver extends BroadcastReceiver {
    private final Map<String, Consumer<Intent>> _callbacks;

    /**
     *
     * @param callbacks - pairs of source key
     *                    and Consumer of intent message
     */
    public BackgroundReceiver(Map<String, Consumer<Intent>> callbacks) {
        _callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a SOURCE_KEY extra, or with a key that has no callback, are ignored.
        String key = intent.getStringExtra(AppInBackgroundReceiver.SOURCE_KEY);
        if(key != null && _callbacks.containsKey(key)) {
            _callbacks.get(key).accept(intent);
        }
    }
}
