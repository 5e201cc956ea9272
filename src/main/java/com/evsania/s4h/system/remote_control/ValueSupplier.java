/*
 * Exposes the current value of a ValueLimitedBySet as a Supplier<Integer>, built only via
 * create().
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.configuration.ValueLimitedBySet;

final class ValueSupplier implements Supplier<Integer> {
    private final ValueLimitedBySet valueLimit;

    private ValueSupplier(ValueLimitedBySet valueLimit) {
        this.valueLimit = valueLimit;
    }

    public static Supplier<Integer> create(ValueLimitedBySet valueLimit) {
        return new ValueSupplier(valueLimit);
    }

    @Override
    public Integer get() {
        // value() must hold an Integer at run time, or this cast throws ClassCastException.
        return (Integer) valueLimit.value();
    }
}
