/*
 * Adapts SettingsManager's hotkey flag to a raw Supplier, and each get reads the settings again,
 * so it always reports the value current at call time.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class HotkeyEnabledSupplier implements Supplier {
    private final SettingsManager settingsManager;

    private HotkeyEnabledSupplier(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Supplier create(SettingsManager settingsManager) {
        return new HotkeyEnabledSupplier(settingsManager);
    }

    @Override
    public Object get() {
        return this.settingsManager.hotkeyEnabled();
    }
}
