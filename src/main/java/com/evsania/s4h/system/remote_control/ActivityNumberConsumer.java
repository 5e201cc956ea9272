/*
 * Adapts SettingsManager's activity-number setter to a raw Consumer, so a value handed over as
 * Object is written back into the settings.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class ActivityNumberConsumer implements Consumer {
    private final SettingsManager settingsManager;

    private ActivityNumberConsumer(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Consumer create(SettingsManager settingsManager) {
        return new ActivityNumberConsumer(settingsManager);
    }

    @Override
    public void accept(Object obj) {
        // A non-String argument throws ClassCastException here, while null passes the cast.
        this.settingsManager.setActivityNumber((String) obj);
    }
}
