/*
 * Adapts PositionSenderSettings to a Consumer<Boolean> so code holding only a generic consumer can
 * change that flag; create() is the only way to build an instance.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.PositionSenderSettings;

/**
 * Sets the send flag directly on the settings.
 */
final class SendConsumer implements Consumer<Boolean> {
    private final PositionSenderSettings settings;

    private SendConsumer(PositionSenderSettings settings) {
        this.settings = settings;
    }

    public static Consumer<Boolean> create(PositionSenderSettings settings) {
        return new SendConsumer(settings);
    }

    @Override
    public void accept(Boolean param) {
        // The flag is passed on as given, with no check here.
        settings.setSend(param);
    }
}
