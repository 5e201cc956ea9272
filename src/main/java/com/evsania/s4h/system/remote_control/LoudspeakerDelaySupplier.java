/*
 * Exposes the SettingsManager loudspeaker delay as a Supplier<Integer>, built only through
 * create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class LoudspeakerDelaySupplier implements Supplier<Integer> {
    private final SettingsManager manager;

    private LoudspeakerDelaySupplier(SettingsManager manager) {
        this.manager = manager;
    }

    public static Supplier<Integer> create(SettingsManager manager) {
        return new LoudspeakerDelaySupplier(manager);
    }

    @Override
    public Integer get() {
        // Reads the manager on each call, so changes show up on the next read.
        return manager.loudspeakerDelay();
    }
}
