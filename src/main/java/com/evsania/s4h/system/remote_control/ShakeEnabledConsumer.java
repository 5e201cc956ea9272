/*
 * Wraps the MandownSettings shake enabled setter as a Consumer<Boolean>, built only through
 * create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.MandownSettings;

final class ShakeEnabledConsumer implements Consumer<Boolean> {
    private final MandownSettings settings;

    private ShakeEnabledConsumer(MandownSettings settings) {
        this.settings = settings;
    }

    public static Consumer<Boolean> create(MandownSettings settings) {
        return new ShakeEnabledConsumer(settings);
    }

    @Override
    public void accept(Boolean param) {
        // Forwards the flag unchanged; no state is kept here besides the settings reference.
        settings.setShakeEnabled(param);
    }
}
