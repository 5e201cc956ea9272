/*
 * Lets the notifications view report a toggled switch to its controller.
 */
package com.evsania.s4h.views.options.notifications;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface NotificationsViewControllerInterface extends HaveAndroidContext {

    void onNotificationsStatusChanged(boolean status);
}
