/*
 * Controller for the hotkey settings screen that copies the hotkey press range, current count and
 * enabled flag from settings into a HotkeyView on activation. It writes the view's switch and
 * seek-bar changes straight back to settings.
 */
package com.evsania.s4h.views.options.hotkey;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.HaveSettings;

/**
 * Screen controller for S4H hotkey settings screen
 */
public class HotkeyScreen<ContextType extends HaveAndroidContext & HaveSettings>
        extends BasicViewController<ContextType, HotkeyView>
        implements HotkeyViewControllerInterface {

    @Override
    protected HotkeyView spawnView() {
        return new HotkeyView(this);
    }

    @Override
    public void onActivate(ContextType context) {
        super.onActivate(context);

        // The range must be set before setPresses, because the view converts the count to seek-bar
        // progress using the stored minimum.
        view().inititialData(context().settings().hotkeyPresses().max(), context().settings().hotkeyPresses().min());
        view().setPresses(context().settings().hotkeyPresses().get());
        view().setEnabled(context().settings().hotkeyEnabled());
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public void onHotkeyStatusChanged(boolean status) {
        context().settings().setHotkeyEnabled(status);
    }

    @Override
    public void onHotkeyPressesCountChanged(int presses) {
        context().settings().hotkeyPresses().set(presses);
    }
}
