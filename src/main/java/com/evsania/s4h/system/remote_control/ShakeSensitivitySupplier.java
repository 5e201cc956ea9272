/*
 * Exposes the MandownSettings shake sensitivity as a Supplier<Integer>, constructed only through
 * create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.MandownSettings;

final class ShakeSensitivitySupplier implements Supplier<Integer> {
    private final MandownSettings settings;

    private ShakeSensitivitySupplier(MandownSettings settings) {
        this.settings = settings;
    }

    public static Supplier<Integer> create(MandownSettings settings) {
        return new ShakeSensitivitySupplier(settings);
    }

    @Override
    public Integer get() {
        // Reads the settings on every call instead of keeping a copy, so the value stays current.
        return settings.shakeSensitivity();
    }
}
