package com.evsania.s4h.views.options.mandown;

import android.widget.SeekBar;
import android.widget.TextView;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

/**
 * Man-down view with sensitivity and non-movement time bars and their labels.
 */
public class MandownView extends BasicView<MandownViewControllerInterface>
        implements StatefulView<RestoreStateClosure<MandownView>>
{
    private TextView _sensitivityLevel;
    private TextView _nonMovementTime;
    private SeekBar _nonMovementTimeBar;
    private SeekBar _sensitivityLevelBar;

    public MandownView(MandownViewControllerInterface controller)
    {
        super(controller, R.layout.view_mandown);
        // No listeners are attached, so moving a bar neither updates its label nor calls the
        // controller.
        _sensitivityLevel = view().findViewById(R.id.mandown_sensitivity_level);
        _nonMovementTime = view().findViewById(R.id.mandown_nonmovement_time);
        _nonMovementTimeBar = view().findViewById(R.id.mandown_nonmovement_time_bar);
        _sensitivityLevelBar = view().findViewById(R.id.mandown_sensitivity_level_bar);
        // Labels and bars start at fixed values that are not tied to any setting. Both bars run
        // from 0 to 100, starting at 50; the time label reads "2" whatever the bar shows.
        _sensitivityLevel.setText("50%");
        _nonMovementTime.setText("2");
        _sensitivityLevelBar.setMax(100);
        _sensitivityLevelBar.setProgress(50);
        _nonMovementTimeBar.setMax(100);
        _nonMovementTimeBar.setProgress(50);
    }

    @Override
    public RestoreStateClosure<MandownView> dumpState()
    {
        return dumpState(this);
    }

    private static RestoreStateClosure<MandownView> dumpState(MandownView originalView)
    {
        // The closure captures nothing, so restoring state keeps these defaults.
        return (MandownView newView) -> {

        };
    }

    @Override
    public void recallState(RestoreStateClosure<MandownView> state)
    {

    }
}
