/*
 * Exposes the implementer's settings manager; AppGlobalState narrows its contract by extending it.
 */
package com.evsania.s4h.contexts;

import com.evsania.s4h.dispatch.SettingsManager;

public interface HaveSettings {
    SettingsManager settings();
}
