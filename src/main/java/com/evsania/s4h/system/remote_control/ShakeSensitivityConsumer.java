/*
 * Wraps the MandownSettings shake sensitivity setter as a Consumer<Integer>; the private
 * constructor leaves create() as the only way to build one.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.MandownSettings;

final class ShakeSensitivityConsumer implements Consumer<Integer> {
    private final MandownSettings settings;

    private ShakeSensitivityConsumer(MandownSettings settings) {
        this.settings = settings;
    }

    public static Consumer<Integer> create(MandownSettings settings) {
        return new ShakeSensitivityConsumer(settings);
    }

    @Override
    public void accept(Integer param) {
        // No range check happens in this class.
        settings.setShakeSensitivity(param);
    }
}
