/*
 * Exposes the MandownSettings shake enabled flag as a Supplier<Boolean>, made only via create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.MandownSettings;

final class ShakeEnabledSupplier implements Supplier<Boolean> {
    private final MandownSettings settings;

    private ShakeEnabledSupplier(MandownSettings settings) {
        this.settings = settings;
    }

    public static Supplier<Boolean> create(MandownSettings settings) {
        return new ShakeEnabledSupplier(settings);
    }

    @Override
    public Boolean get() {
        // Each call reads the settings again, so a change is seen on the next read.
        return settings.shakeEnabled();
    }
}
