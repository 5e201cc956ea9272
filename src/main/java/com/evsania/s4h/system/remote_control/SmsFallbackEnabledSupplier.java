/*
 * Adapts SettingsManager's SMS-fallback flag to a raw Supplier, and each get queries the settings
 * again, so it always reports the value current at call time.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class SmsFallbackEnabledSupplier implements Supplier {
    private final SettingsManager settingsManager;

    private SmsFallbackEnabledSupplier(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Supplier create(SettingsManager settingsManager) {
        return new SmsFallbackEnabledSupplier(settingsManager);
    }

    @Override
    public Object get() {
        return this.settingsManager.isSmsFallbackEnabled();
    }
}
