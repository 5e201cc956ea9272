/*
 * Adapts SettingsManager's notifications flag to a raw Supplier, and each get reads the settings
 * again, so it reflects changes made through the matching consumer.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class NotificationsEnabledSupplier implements Supplier {
    private final SettingsManager settingsManager;

    private NotificationsEnabledSupplier(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Supplier create(SettingsManager settingsManager) {
        return new NotificationsEnabledSupplier(settingsManager);
    }

    @Override
    public Object get() {
        return this.settingsManager.notificationsEnabled();
    }
}
