/*
 * What VibrationView needs from its controller: an Android context and switch-change callbacks.
 */
package com.evsania.s4h.views.options.vibration;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface VibrationViewControllerInterface extends HaveAndroidContext {

    void onVibrationStatusChanged(boolean status);
}
