/*
 * Adapts SettingsManager's hotkey setter to a raw Consumer, so a value handed over as Object turns
 * the hotkey setting on or off.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.SettingsManager;

final class HotkeyEnabledConsumer implements Consumer {
    private final SettingsManager settingsManager;

    private HotkeyEnabledConsumer(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public static Consumer create(SettingsManager settingsManager) {
        return new HotkeyEnabledConsumer(settingsManager);
    }

    @Override
    public void accept(Object obj) {
        // Non-Boolean input throws ClassCastException at this cast.
        this.settingsManager.setHotkeyEnabled((Boolean) obj);
    }
}
