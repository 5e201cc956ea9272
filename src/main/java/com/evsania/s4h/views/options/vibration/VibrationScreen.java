/*
 * Controller for the vibration option: it builds a VibrationView, shows the stored vibration
 * setting on the switch each time it activates, and writes every switch change straight back to
 * the settings.
 */
package com.evsania.s4h.views.options.vibration;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.HaveSettings;

public class VibrationScreen<ContextType extends HaveAndroidContext & HaveSettings>
        extends BasicViewController<ContextType, VibrationView>
        implements VibrationViewControllerInterface {

    @Override
    protected VibrationView spawnView() {
        return new VibrationView(this);
    }

    @Override
    public void onActivate(ContextType context) {
        super.onActivate(context);
        // If this changes the switch's state, the switch listener fires and writes the same value
        // back to settings.
        view().setVibrationStatus(context().settings().vibrationEnabled());
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public void onVibrationStatusChanged(boolean status) {
        context().settings().setVibrationEnabled(status);
    }
}
