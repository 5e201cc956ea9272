/*
 * Wraps the MandownSettings shake time setter as a Consumer<Integer>, built only via create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.MandownSettings;

final class ShakeTimeConsumer implements Consumer<Integer> {
    private final MandownSettings settings;

    private ShakeTimeConsumer(MandownSettings settings) {
        this.settings = settings;
    }

    public static Consumer<Integer> create(MandownSettings settings) {
        return new ShakeTimeConsumer(settings);
    }

    @Override
    public void accept(Integer param) {
        // Passes the number on unchanged; any checking is outside this class.
        settings.setShakeTime(param);
    }
}
