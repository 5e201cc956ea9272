/*
 * Adapts PositionSenderSettings to a Supplier<Boolean> so code holding only a generic supplier can
 * poll the sending flag; instances come only from create(), since the constructor is private.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.dispatch.PositionSenderSettings;

/**
 * Reads isSending() directly from the position sender settings.
 */
final class IsSendingSupplier implements Supplier<Boolean> {
    private final PositionSenderSettings settings;

    private IsSendingSupplier(PositionSenderSettings settings) {
        this.settings = settings;
    }

    public static Supplier<Boolean> create(PositionSenderSettings settings) {
        return new IsSendingSupplier(settings);
    }

    @Override
    public Boolean get() {
        // Read fresh on every call; nothing is cached.
        return settings.isSending();
    }
}
