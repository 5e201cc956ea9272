/*
 * Controls the autostart option screen. It creates the view and, on activation, pushes the stored
 * autostart setting into its switch. It writes the setting back each time the view reports a
 * change. The Android context the view needs is taken from the screen's own context.
 */
package com.evsania.s4h.views.options.autostart;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.HaveSettings;

/**
 * Screen controller for the autostart option
 */
public class AutoStartScreen<ContextType extends HaveAndroidContext & HaveSettings>
        extends BasicViewController<ContextType, AutoStartView>
        implements AutoStartViewControllerInterface {

    @Override
    protected AutoStartView spawnView() {
        return new AutoStartView(this);
    }

    @Override
    public void onActivate(ContextType context) {
        super.onActivate(context);

        view().setAutostartStatus(context().settings().isAutostartEnabled());
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public void onAutoStartStatusChanged(boolean status) {
        // Called from the switch listener, both on user toggles and when onActivate's
        // setAutostartStatus changes the switch, so activation can write back the value it just
        // read.
        context().settings().setAutostartEnabled(status);
    }
}
