/*
 * Callbacks GpsView uses to report tracking switch and interval choices, plus access to the
 * Android context.
 */
package com.evsania.s4h.views.options.gps;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface GpsViewControllerInterface extends HaveAndroidContext {
    void onGpsStatusChanged(boolean status);
    void onGpsLocationIntervalChanged(int interval);
}
