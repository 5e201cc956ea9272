/*
 * Holds a mutable integer bit mask whose bits callers turn on and off and test.
 */
package com.evsania.s4h.bluetooth.utils;

public class BitFlag {
    private int _value;
    public BitFlag(int initial) {
        _value = initial;
    }

    public void set(int flag) {
        _value = _value | flag;
    }

    public void remove(int flag) {
        _value = _value & ~flag;
    }

    public boolean contains(int flag) {
        // True only when every bit of flag is set, so a multi-bit flag needs all of its bits, and
        // zero always matches.
        return (_value & flag) == flag;
    }

    public int toInt() {
        return _value;
    }
}
