/*
 * Lets an implementer open the given URL in an external browser.
 */
package com.evsania.s4h.contexts;

public interface CanOpenExternalBrowser {
    void openExternalBrowser(String url);
}
