/*
 * Wraps the SettingsManager loudspeaker enabled setter as a Consumer<Boolean>, with instances made
 * only via create() since the constructor is private.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class LoudspeakerEnabledConsumer implements Consumer<Boolean> {
    private final SettingsManager manager;

    private LoudspeakerEnabledConsumer(SettingsManager manager) {
        this.manager = manager;
    }

    public static Consumer<Boolean> create(SettingsManager manager) {
        return new LoudspeakerEnabledConsumer(manager);
    }

    @Override
    public void accept(Boolean param) {
        // Passes the flag straight through.
        manager.setLoudspeakerEnabled(param);
    }
}
