/*
 * Wraps the SettingsManager license server port setter as a Consumer<String>; the port travels as
 * text, not as a number, and instances come from create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class LicenseServerPortConsumer implements Consumer<String> {
    private final SettingsManager manager;

    private LicenseServerPortConsumer(SettingsManager manager) {
        this.manager = manager;
    }

    public static Consumer<String> create(SettingsManager manager) {
        return new LicenseServerPortConsumer(manager);
    }

    @Override
    public void accept(String param) {
        // No parsing or range check here.
        manager.setLicenseServerPort(param);
    }
}
