/*
 * Lets the PIN view hand the entered code to its controller.
 */
package com.evsania.s4h.views.options.pin;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface OptionsPinViewControllerInterface extends HaveAndroidContext {

    void onPinEntered(String code);

}
