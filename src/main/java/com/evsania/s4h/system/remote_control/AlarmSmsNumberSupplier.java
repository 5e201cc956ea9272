/*
 * Exposes the SettingsManager alarm SMS number as a Supplier<String>, made only through create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class AlarmSmsNumberSupplier implements Supplier<String> {
    private final SettingsManager manager;

    private AlarmSmsNumberSupplier(SettingsManager manager) {
        this.manager = manager;
    }

    public static Supplier<String> create(SettingsManager manager) {
        return new AlarmSmsNumberSupplier(manager);
    }

    @Override
    public String get() {
        // Queries the manager each time rather than holding a copy, so the result tracks the
        // current setting.
        return manager.alarmSmsNumber();
    }
}
