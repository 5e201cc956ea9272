/*
 * Exposes a LimitedInt's value through a raw Supplier, reading it again on each get call rather
 * than caching it at construction.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;
import com.evsania.s4h.configuration.LimitedInt;

final class LimitedIntGetter implements Supplier {
    private final LimitedInt limitedInt;

    private LimitedIntGetter(LimitedInt limitedInt) {
        this.limitedInt = limitedInt;
    }

    public static Supplier create(LimitedInt limitedInt) {
        return new LimitedIntGetter(limitedInt);
    }

    @Override
    public Object get() {
        return this.limitedInt.get();
    }
}
