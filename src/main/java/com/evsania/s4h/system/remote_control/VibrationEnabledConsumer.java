/*
 * Adapts SettingsManager's vibration setter to a raw Consumer, so a value handed over as Object
 * turns vibration on or off in the settings.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class VibrationEnabledConsumer implements Consumer {
    private final SettingsManager settingsManager;

    private VibrationEnabledConsumer(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Consumer create(SettingsManager settingsManager) {
        return new VibrationEnabledConsumer(settingsManager);
    }

    @Override
    public void accept(Object obj) {
        // Non-Boolean input throws ClassCastException here, before the settings are changed.
        this.settingsManager.setVibrationEnabled((Boolean) obj);
    }
}
