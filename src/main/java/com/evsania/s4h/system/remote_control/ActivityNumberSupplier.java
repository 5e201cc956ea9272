/*
 * Adapts SettingsManager's activity-number reader to a raw Supplier, so each get call reads the
 * value stored at that moment, not one captured at construction.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class ActivityNumberSupplier implements Supplier {
    private final SettingsManager settingsManager;

    private ActivityNumberSupplier(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Supplier create(SettingsManager settingsManager) {
        return new ActivityNumberSupplier(settingsManager);
    }

    @Override
    public Object get() {
        return this.settingsManager.activityNumber();
    }
}
