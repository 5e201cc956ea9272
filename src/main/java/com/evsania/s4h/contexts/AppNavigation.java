/*
 * Adds a return to the options root on top of closing this.
 */
package com.evsania.s4h.contexts;

public interface AppNavigation extends CloseThis {
    void goToOptionsRoot();
}
