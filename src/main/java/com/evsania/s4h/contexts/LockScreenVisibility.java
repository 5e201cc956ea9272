/*
 * Single-method contract for enabling visibility over the lock screen.
 */
package com.evsania.s4h.contexts;

public interface LockScreenVisibility {
    void enableLockScreenVisibility();
}
