/*
 * Single-method contract for anything that can close the whole app.
 */
package com.evsania.s4h.contexts;

public interface CloseApp {
    void closeApp();
}
