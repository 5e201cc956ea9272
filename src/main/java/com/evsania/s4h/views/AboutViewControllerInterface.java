/*
 * Callbacks that AboutView needs from its controller: access to the Android context and closing
 * the screen.
 */
package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface AboutViewControllerInterface extends HaveAndroidContext {
    void onClose();
}
