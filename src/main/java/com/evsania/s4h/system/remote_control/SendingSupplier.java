package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.PositionSenderSettings;

/**
 * Asks RemoteControl.sendingState for the value, so it pairs with SendingConsumer rather than
 * reading a field of the settings directly.
 */
final class SendingSupplier implements Supplier<Boolean> {
    private final PositionSenderSettings settings;

    private SendingSupplier(PositionSenderSettings settings) {
        this.settings = settings;
    }

    public static Supplier<Boolean> create(PositionSenderSettings settings) {
        return new SendingSupplier(settings);
    }

    @Override
    public Boolean get() {
        return RemoteControl.sendingState(settings);
    }
}
