/*
 * Adapts SettingsManager's autostart setter to a raw Consumer, letting a value supplied as Object
 * switch autostart on or off.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class AutostartEnabledSupplier implements Supplier {
    private final SettingsManager settingsManager;

    private AutostartEnabledSupplier(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Supplier create(SettingsManager settingsManager) {
        return new AutostartEnabledSupplier(settingsManager);
    }

    @Override
    public Object get() {
        return this.settingsManager.isAutostartEnabled();
    }
}
