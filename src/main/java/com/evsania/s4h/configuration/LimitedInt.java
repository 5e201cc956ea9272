/*
 * Wraps an integer setting that is read and written through a getter and setter pair, and clamps
 * written values into an inclusive range.
 */
package com.evsania.s4h.configuration;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Supplier;

public class LimitedInt {
    private final int _MAX;
    private final int _MIN;

    private final Consumer<Integer> _setter;
    private final Supplier<Integer> _getter;

    public LimitedInt(Consumer<Integer> setter, Supplier<Integer> getter, int min, int max) {
        _MAX = max;
        _MIN = min;
        _setter = setter;
        _getter = getter;
    }

    public void set(int value) {
        // With min 1 and max 10, writing 15 stores 10 and writing -3 stores 1; values read back
        // are passed through unclamped.
        if(value > _MAX)
            value = _MAX;
        else if(value < _MIN)
            value = _MIN;
        _setter.accept(value);
    }

    public int get() {
        return _getter.get();
    }

    public int max() {
        return _MAX;
    }

    public int min() {
        return _MIN;
    }
}
