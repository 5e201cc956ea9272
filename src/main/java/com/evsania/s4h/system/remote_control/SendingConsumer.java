package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.PositionSenderSettings;

/**
 * Goes through RemoteControl.updateSending, not a direct setter, so every sending change takes the
 * same path as other RemoteControl updates.
 */
final class SendingConsumer implements Consumer<Boolean> {
    private final PositionSenderSettings settings;

    private SendingConsumer(PositionSenderSettings settings) {
        this.settings = settings;
    }

    public static Consumer<Boolean> create(PositionSenderSettings settings) {
        return new SendingConsumer(settings);
    }

    @Override
    public void accept(Boolean param) {
        RemoteControl.updateSending(settings, param);
    }
}
