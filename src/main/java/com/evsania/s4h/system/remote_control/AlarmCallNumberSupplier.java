/*
 * Exposes the SettingsManager alarm call number as a Supplier<String>, created only via create()
 * because the constructor is private.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class AlarmCallNumberSupplier implements Supplier<String> {
    private final SettingsManager manager;

    private AlarmCallNumberSupplier(SettingsManager manager) {
        this.manager = manager;
    }

    public static Supplier<String> create(SettingsManager manager) {
        return new AlarmCallNumberSupplier(manager);
    }

    @Override
    public String get() {
        // Reads the manager on every call, so later changes show up on the next read.
        return manager.alarmCallNumber();
    }
}
