/*
 * Shows the single switch of the view_autostart layout and forwards each check change to the
 * controller. The controller sets the switch through setAutostartStatus. The state hooks carry
 * nothing: the dumped closure has an empty body and recallState ignores what it is given.
 */
package com.evsania.s4h.views.options.autostart;

import android.widget.Switch;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

/**
 * AutoStart view implementation
 */
public class AutoStartView
        extends BasicView<AutoStartViewControllerInterface>
        implements StatefulView<RestoreStateClosure<AutoStartView>> {

    public AutoStartView(AutoStartViewControllerInterface controller) {
        super(controller, R.layout.view_autostart);

        // setChecked also fires this listener when the value changes, so programmatic updates
        // reach the controller just like user toggles.
        autostartSwitch().setOnCheckedChangeListener((button, status)
                -> controller().onAutoStartStatusChanged(status));
    }

    @Override
    public RestoreStateClosure<AutoStartView> dumpState() {
        return dumpState(this);
    }

    /**
     * Static, so the returned closure cannot reach the view except through originalView.
     */
    private static RestoreStateClosure<AutoStartView> dumpState(AutoStartView originalView) {
        return newView -> {
        };
    }

    @Override
    public void recallState(RestoreStateClosure<AutoStartView> state) {
    }

    /**
     * Looks the switch up in the inflated layout on every call instead of caching it.
     */
    private Switch autostartSwitch() {
        return view().findViewById(R.id.autostart_switch);
    }

    public void setAutostartStatus(boolean status) {
        autostartSwitch().setChecked(status);
    }
}
