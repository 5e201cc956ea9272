/*
 * Wraps the SettingsManager license server script setter as a Consumer<String>, built only through
 * create() because the constructor is private.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class LicenseServerScriptConsumer implements Consumer<String> {
    private final SettingsManager manager;

    private LicenseServerScriptConsumer(SettingsManager manager) {
        this.manager = manager;
    }

    public static Consumer<String> create(SettingsManager manager) {
        return new LicenseServerScriptConsumer(manager);
    }

    @Override
    public void accept(String param) {
        // Passes the string on unchanged, with no check in this class.
        manager.setLicenseServerScript(param);
    }
}
