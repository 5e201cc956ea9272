/*
 * Wraps the SettingsManager voice memo number setter as a Consumer<String>, constructed only
 * through create() because the constructor is private.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class VoiceMemoNumberConsumer implements Consumer<String> {
    private final SettingsManager manager;

    private VoiceMemoNumberConsumer(SettingsManager manager) {
        this.manager = manager;
    }

    public static Consumer<String> create(SettingsManager manager) {
        return new VoiceMemoNumberConsumer(manager);
    }

    @Override
    public void accept(String param) {
        // Forwards the number unchanged, with no check in this class.
        manager.setVoiceMemoNumber(param);
    }
}
