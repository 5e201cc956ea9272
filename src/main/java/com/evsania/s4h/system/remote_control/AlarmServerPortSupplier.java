/*
 * Exposes the SettingsManager alarm server port as a Supplier<Integer>, with a fresh read on each
 * get() and instances made only via create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class AlarmServerPortSupplier implements Supplier<Integer> {
    private final SettingsManager manager;

    private AlarmServerPortSupplier(SettingsManager manager) {
        this.manager = manager;
    }

    public static Supplier<Integer> create(SettingsManager manager) {
        return new AlarmServerPortSupplier(manager);
    }

    @Override
    public Integer get() {
        // Integer.valueOf turns the manager's value into the boxed Integer that Supplier<Integer>
        // returns.
        return Integer.valueOf(manager.alarmServerPort());
    }
}
