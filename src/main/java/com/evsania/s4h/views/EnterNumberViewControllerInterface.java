/*
 * The number form asks its controller for initial values and for the done action.
 */
package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface EnterNumberViewControllerInterface extends HaveAndroidContext {
    void onDone();
    String userId();
    String phone();
}
