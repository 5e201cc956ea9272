/*
 * Wraps the SettingsManager license server address setter as a Consumer<String>, with create() as
 * the only way to build one.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class LicenseServerAddressConsumer implements Consumer<String> {
    private final SettingsManager manager;

    private LicenseServerAddressConsumer(SettingsManager manager) {
        this.manager = manager;
    }

    public static Consumer<String> create(SettingsManager manager) {
        return new LicenseServerAddressConsumer(manager);
    }

    @Override
    public void accept(String param) {
        // Forwards the string unchanged; no check happens in this class.
        manager.setLicenseServerAddress(param);
    }
}
