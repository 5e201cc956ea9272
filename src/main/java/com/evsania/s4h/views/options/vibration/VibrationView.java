/*
 * Inflates the vibration layout, sends each switch toggle to its controller, and lets the
 * controller set the switch position. Its dumped state is a closure that restores nothing, and
 * recallState ignores it, so the switch is never restored from saved view state.
 */
package com.evsania.s4h.views.options.vibration;

import android.widget.Switch;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

public class VibrationView extends BasicView<VibrationViewControllerInterface>
        implements StatefulView<RestoreStateClosure<VibrationView>> {

    public VibrationView(VibrationViewControllerInterface controller) {
        super(controller, R.layout.view_vibration);

        // Android fires this for user taps and for setChecked calls that change the state.
        vibrationSwitch().setOnCheckedChangeListener((buttonView, isChecked) -> controller().onVibrationStatusChanged(isChecked));
    }

    public void setVibrationStatus(boolean status) {
        vibrationSwitch().setChecked(status);
    }

    @Override
    public RestoreStateClosure<VibrationView> dumpState() {
        return dumpState(this);
    }

    private static RestoreStateClosure<VibrationView> dumpState(VibrationView originalView) {
        return view -> {

        };
    }

    @Override
    public void recallState(RestoreStateClosure<VibrationView> state) {

    }

    private Switch vibrationSwitch() {
        // Looked up on each call instead of cached.
        return view().findViewById(R.id.vibration_switch);
    }
}
