/*
 * Shows one switch whose changes are forwarded to the controller. The controller sets the switch's
 * position from settings, so no state is carried between instances.
 */
package com.evsania.s4h.views.options.notifications;

import android.widget.Switch;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

public class NotificationsView extends BasicView<NotificationsViewControllerInterface> implements StatefulView<RestoreStateClosure<NotificationsView>> {

    private Switch _notificationsStatus;

    public NotificationsView(NotificationsViewControllerInterface controller) {
        super(controller, R.layout.view_notifications);
        // The listener is registered after lookup, so every later change, including ones made by
        // setNotificationsStatus, reaches the controller.
        _notificationsStatus = view().findViewById(R.id.notifications_status);
        _notificationsStatus.setOnCheckedChangeListener((button, status) -> controller().onNotificationsStatusChanged(status));
    }

    public void setNotificationsStatus(boolean status) {
        _notificationsStatus.setChecked(status);
    }

    @Override
    public RestoreStateClosure<NotificationsView> dumpState() {
        return dumpState(this);
    }

    /**
     * The returned closure ignores the new view and restores nothing, since settings hold the
     * switch's value.
     */
    private static RestoreStateClosure<NotificationsView> dumpState(NotificationsView originalView) {
        return newView -> {
        };
    }

    @Override
    public void recallState(RestoreStateClosure<NotificationsView> state) {
        // empty
    }
}
