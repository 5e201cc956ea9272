/*
 * Exposes the MandownSettings shake time as a Supplier<Integer>, made only through create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.MandownSettings;

final class ShakeTimeSupplier implements Supplier<Integer> {
    private final MandownSettings settings;

    private ShakeTimeSupplier(MandownSettings settings) {
        this.settings = settings;
    }

    public static Supplier<Integer> create(MandownSettings settings) {
        return new ShakeTimeSupplier(settings);
    }

    @Override
    public Integer get() {
        // Not cached; each call returns the current setting.
        return settings.shakeTime();
    }
}
