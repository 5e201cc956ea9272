/*
 * Single-method contract for closing whatever the implementer represents.
 */
package com.evsania.s4h.contexts;

public interface CloseThis {
    void closeThis();
}
