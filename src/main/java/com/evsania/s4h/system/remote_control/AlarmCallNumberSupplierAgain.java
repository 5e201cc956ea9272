/*
 * Exposes the SettingsManager alarm call number as a Supplier<String>; its get() makes the same
 * manager call as AlarmCallNumberSupplier, and instances come only from create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class AlarmCallNumberSupplierAgain implements Supplier<String> {
    private final SettingsManager manager;

    private AlarmCallNumberSupplierAgain(SettingsManager manager) {
        this.manager = manager;
    }

    public static Supplier<String> create(SettingsManager manager) {
        return new AlarmCallNumberSupplierAgain(manager);
    }

    @Override
    public String get() {
        // Nothing is cached; each call reads the manager.
        return manager.alarmCallNumber();
    }
}
