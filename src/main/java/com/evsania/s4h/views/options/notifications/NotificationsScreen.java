/*
 * Keeps the notifications switch and the stored notifications setting in step. On activation the
 * controller reads the setting and sets the switch. When the user toggles the switch, the view's
 * listener calls back here and the new value is written to settings.
 */
package com.evsania.s4h.views.options.notifications;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.HaveSettings;

public class NotificationsScreen<ContextType extends HaveAndroidContext & HaveSettings> extends BasicViewController<ContextType, NotificationsView> implements NotificationsViewControllerInterface {

    @Override
    protected NotificationsView spawnView() { return new NotificationsView(this); }

    @Override
    public void onActivate(ContextType context) {
        super.onActivate(context);
        // If the stored value differs from the switch, setChecked fires the view's listener, which
        // writes back the value just read.
        view().setNotificationsStatus(context().settings().notificationsEnabled());
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public void onNotificationsStatusChanged(boolean status) {
        context().settings().setNotificationsEnabled(status);
    }
}
