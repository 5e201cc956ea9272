/*
 * Adapts SettingsManager's user-PIN reader to a raw Supplier, and each get returns the PIN the
 * settings hold at that moment.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class UserPinSupplier implements Supplier {
    private final SettingsManager settingsManager;

    private UserPinSupplier(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Supplier create(SettingsManager settingsManager) {
        return new UserPinSupplier(settingsManager);
    }

    @Override
    public Object get() {
        return this.settingsManager.userPin();
    }
}
