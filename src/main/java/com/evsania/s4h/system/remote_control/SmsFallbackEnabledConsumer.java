/*
 * Adapts SettingsManager's SMS-fallback setter to a raw Consumer, so a value handed over as Object
 * switches SMS fallback on or off.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class SmsFallbackEnabledConsumer implements Consumer {
    private final SettingsManager settingsManager;

    private SmsFallbackEnabledConsumer(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Consumer create(SettingsManager settingsManager) {
        return new SmsFallbackEnabledConsumer(settingsManager);
    }

    @Override
    public void accept(Object obj) {
        // Non-Boolean input throws ClassCastException at this cast before the settings are
        // touched.
        this.settingsManager.setSmsFallbackEnabled((Boolean) obj);
    }
}
