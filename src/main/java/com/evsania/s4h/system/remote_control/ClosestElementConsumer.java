/*
 * Adapts a ValueLimitedBySet to a Consumer<Integer>: each accepted number is handed to
 * setClosestElement on the shared limit object, and instances come only from create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.configuration.ValueLimitedBySet;

final class ClosestElementConsumer implements Consumer<Integer> {
    private final ValueLimitedBySet valueLimit;

    private ClosestElementConsumer(ValueLimitedBySet valueLimit) {
        this.valueLimit = valueLimit;
    }

    public static Consumer<Integer> create(ValueLimitedBySet valueLimit) {
        return new ClosestElementConsumer(valueLimit);
    }

    @Override
    public void accept(Integer param) {
        // No range check happens in this class; the number goes straight to the limit object.
        valueLimit.setClosestElement(param);
    }
}
