/*
 * Exposes the SettingsManager loudspeaker enabled flag as a Supplier<Boolean>, constructed only
 * through create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class LoudspeakerEnabledSupplier implements Supplier<Boolean> {
    private final SettingsManager manager;

    private LoudspeakerEnabledSupplier(SettingsManager manager) {
        this.manager = manager;
    }

    public static Supplier<Boolean> create(SettingsManager manager) {
        return new LoudspeakerEnabledSupplier(manager);
    }

    @Override
    public Boolean get() {
        // Each call queries the manager again, so a flag set after creation is seen on the next
        // read.
        return manager.loudspeakerEnabled();
    }
}
