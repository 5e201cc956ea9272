/*
 * Wraps the SettingsManager map visibility setter as a Consumer<Boolean>, built only via create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class MapVisibilityConsumer implements Consumer<Boolean> {
    private final SettingsManager manager;

    private MapVisibilityConsumer(SettingsManager manager) {
        this.manager = manager;
    }

    public static Consumer<Boolean> create(SettingsManager manager) {
        return new MapVisibilityConsumer(manager);
    }

    @Override
    public void accept(Boolean param) {
        // Hands the flag on unchanged; this class keeps no state beyond the manager reference.
        manager.setMapVisibility(param);
    }
}
