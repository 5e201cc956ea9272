/*
 * Exposes the SettingsManager license server address as a Supplier<String>, constructed only
 * through create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class LicenseServerAddressSupplier implements Supplier<String> {
    private final SettingsManager manager;

    private LicenseServerAddressSupplier(SettingsManager manager) {
        this.manager = manager;
    }

    public static Supplier<String> create(SettingsManager manager) {
        return new LicenseServerAddressSupplier(manager);
    }

    @Override
    public String get() {
        // Each call asks the manager again, so an address changed after creation is returned on
        // the next read.
        return manager.licenseServerAddress();
    }
}
