/*
 * Exposes the SettingsManager license server port as a Supplier<String>, keeping it as text; built
 * only via create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class LicenseServerPortSupplier implements Supplier<String> {
    private final SettingsManager manager;

    private LicenseServerPortSupplier(SettingsManager manager) {
        this.manager = manager;
    }

    public static Supplier<String> create(SettingsManager manager) {
        return new LicenseServerPortSupplier(manager);
    }

    @Override
    public String get() {
        // Read afresh on every call.
        return manager.licenseServerPort();
    }
}
