/*
 * Lets an implementer open an email composer addressed to a recipient.
 */
package com.evsania.s4h.contexts;

public interface CanOpenEmailComposer {
    void openEmailComposer(String mailTo);
}
