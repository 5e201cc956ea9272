/*
 * Adapts SettingsManager's vibration flag to a raw Supplier, and each get reads the settings
 * again, so it reflects changes made through the matching consumer.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class VibrationEnabledSupplier implements Supplier {
    private final SettingsManager settingsManager;

    private VibrationEnabledSupplier(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Supplier create(SettingsManager settingsManager) {
        return new VibrationEnabledSupplier(settingsManager);
    }

    @Override
    public Object get() {
        return this.settingsManager.vibrationEnabled();
    }
}
