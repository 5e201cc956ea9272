/*
 * Routes values given as Object into a LimitedInt through a raw Consumer, so LimitedInt's own set
 * logic handles each one.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.configuration.LimitedInt;

final class LimitedIntSetter implements Consumer {
    private final LimitedInt limitedInt;

    private LimitedIntSetter(LimitedInt limitedInt) {
        this.limitedInt = limitedInt;
    }

    public static Consumer create(LimitedInt limitedInt) {
        return new LimitedIntSetter(limitedInt);
    }

    @Override
    public void accept(Object obj) {
        // Input must be an Integer, and anything else throws ClassCastException here.
        this.limitedInt.set((Integer) obj);
    }
}
