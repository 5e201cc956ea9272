/*
 * Exposes the SettingsManager license server script as a Supplier<String>, made only via create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class LicenseServerScriptSupplier implements Supplier<String> {
    private final SettingsManager manager;

    private LicenseServerScriptSupplier(SettingsManager manager) {
        this.manager = manager;
    }

    public static Supplier<String> create(SettingsManager manager) {
        return new LicenseServerScriptSupplier(manager);
    }

    @Override
    public String get() {
        // Nothing is cached; each call returns the manager's current value.
        return manager.licenseServerScript();
    }
}
