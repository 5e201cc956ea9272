/*
 * Gives app-wide access to the API proxy and settings, and reports whether telephony is available.
 */
package com.evsania.s4h.contexts;

import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;

public interface AppGlobalState extends HaveSettings {
    ApiProxy api();
    boolean isTelephonyAvailable();
    @Override SettingsManager settings();
}
