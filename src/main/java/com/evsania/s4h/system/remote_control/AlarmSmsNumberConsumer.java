/*
 * Wraps the SettingsManager alarm SMS number setter as a Consumer<String>; the private constructor
 * leaves create() as the only way to build one.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class AlarmSmsNumberConsumer implements Consumer<String> {
    private final SettingsManager manager;

    private AlarmSmsNumberConsumer(SettingsManager manager) {
        this.manager = manager;
    }

    public static Consumer<String> create(SettingsManager manager) {
        return new AlarmSmsNumberConsumer(manager);
    }

    @Override
    public void accept(String param) {
        // Passes the value on as given, with no check here.
        manager.setAlarmSmsNumber(param);
    }
}
