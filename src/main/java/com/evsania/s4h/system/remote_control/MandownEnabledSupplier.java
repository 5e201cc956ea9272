/*
 * Adapts MandownSettings' enabled flag to a raw Supplier, and each get queries MandownSettings
 * afresh, so changes made elsewhere are seen without rebuilding this object.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.MandownSettings;

final class MandownEnabledSupplier implements Supplier {
    private final MandownSettings mandownSettings;

    private MandownEnabledSupplier(MandownSettings mandownSettings) {
        this.mandownSettings = mandownSettings;
    }

    public static Supplier create(MandownSettings mandownSettings) {
        return new MandownEnabledSupplier(mandownSettings);
    }

    @Override
    public Object get() {
        return this.mandownSettings.isMandownEnabled();
    }
}
