package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class AutostartEnabledConsumer implements Consumer {
    private final SettingsManager settingsManager;

    private AutostartEnabledConsumer(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Consumer create(SettingsManager settingsManager) {
        return new AutostartEnabledConsumer(settingsManager);
    }

    @Override
    public void accept(Object obj) {
        // Non-Boolean input fails here with ClassCastException before the settings are touched.
        this.settingsManager.setAutostartEnabled((Boolean) obj);
    }
}
