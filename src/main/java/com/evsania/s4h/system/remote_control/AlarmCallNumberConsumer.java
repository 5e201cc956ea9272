/*
 * Wraps the SettingsManager alarm call number setter as a Consumer<String>, built only through
 * create() since the constructor is private.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class AlarmCallNumberConsumer implements Consumer<String> {
    private final SettingsManager manager;

    private AlarmCallNumberConsumer(SettingsManager manager) {
        this.manager = manager;
    }

    public static Consumer<String> create(SettingsManager manager) {
        return new AlarmCallNumberConsumer(manager);
    }

    @Override
    public void accept(String param) {
        // Forwards the value unchanged; this class does no null or format check.
        manager.setAlarmCallNumber(param);
    }
}
