/*
 * Adapts SettingsManager's user-PIN setter to a raw Consumer, so a value handed over as Object
 * replaces the stored PIN.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class UserPinConsumer implements Consumer {
    private final SettingsManager settingsManager;

    private UserPinConsumer(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Consumer create(SettingsManager settingsManager) {
        return new UserPinConsumer(settingsManager);
    }

    @Override
    public void accept(Object obj) {
        // A non-String argument throws ClassCastException here, while null passes the cast.
        this.settingsManager.setUserPin((String) obj);
    }
}
