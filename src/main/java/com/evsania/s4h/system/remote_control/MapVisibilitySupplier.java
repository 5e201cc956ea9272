/*
 * Exposes the SettingsManager map visibility flag as a Supplier<Boolean>; the private constructor
 * leaves create() as the entry point.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class MapVisibilitySupplier implements Supplier<Boolean> {
    private final SettingsManager manager;

    private MapVisibilitySupplier(SettingsManager manager) {
        this.manager = manager;
    }

    public static Supplier<Boolean> create(SettingsManager manager) {
        return new MapVisibilitySupplier(manager);
    }

    @Override
    public Boolean get() {
        // Not cached; read on every call.
        return manager.mapVisibility();
    }
}
