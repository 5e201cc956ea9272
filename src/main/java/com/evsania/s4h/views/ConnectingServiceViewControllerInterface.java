/*
 * Adds nothing to HaveAndroidContext; this view needs only a context from its controller.
 */
package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface ConnectingServiceViewControllerInterface extends HaveAndroidContext {
}
