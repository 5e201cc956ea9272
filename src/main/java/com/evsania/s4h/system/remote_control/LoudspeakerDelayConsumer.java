/*
 * Wraps the SettingsManager loudspeaker delay setter as a Consumer<Integer>, so code holding a
 * generic consumer can change it; create() is the only way to build one.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class LoudspeakerDelayConsumer implements Consumer<Integer> {
    private final SettingsManager manager;

    private LoudspeakerDelayConsumer(SettingsManager manager) {
        this.manager = manager;
    }

    public static Consumer<Integer> create(SettingsManager manager) {
        return new LoudspeakerDelayConsumer(manager);
    }

    @Override
    public void accept(Integer param) {
        // Forwards the boxed value as given.
        manager.setLoudspeakerDelay(param);
    }
}
