/*
 * Callbacks the man-down view needs: an Android context, the two slider values as floats, and two
 * status toggles.
 */
package com.evsania.s4h.views.options.mandown;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface MandownViewControllerInterface extends HaveAndroidContext
{
    void onSensitivityChanged(float sensitivity);

    void onNonMovementMinutesChanged(float minutes);

    void onMandownStatusChanged(boolean status);

    void onNonMovementAlertStatusChanged(boolean status);
}
