/*
 * Adapts SettingsManager's advanced-menu PIN reader to a raw Supplier, and each get returns
 * whatever PIN the settings hold at that moment.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class PinAdvancedMenuSupplier implements Supplier {
    private final SettingsManager settingsManager;

    private PinAdvancedMenuSupplier(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Supplier create(SettingsManager settingsManager) {
        return new PinAdvancedMenuSupplier(settingsManager);
    }

    @Override
    public Object get() {
        return this.settingsManager.pinAdvancedMenu();
    }
}
