/*
 * Callback that is notified through menuUpdated() when the menu changes.
 */
package com.evsania.s4h;

public interface MenuDisplay {
    void menuUpdated();
}
