/*
 * Adapts SettingsManager's voice-memo number reader to a raw Supplier, and each get reads the
 * settings afresh rather than returning a value captured at construction.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.SettingsManager;

final class VoiceMemoNumberSupplier implements Supplier {
    private final SettingsManager settingsManager;

    private VoiceMemoNumberSupplier(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Supplier create(SettingsManager settingsManager) {
        return new VoiceMemoNumberSupplier(settingsManager);
    }

    @Override
    public Object get() {
        return this.settingsManager.voiceMemoNumber();
    }
}
