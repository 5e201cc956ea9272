/*
 * Man-down settings view with two seek bars, each paired with a label: sensitivity shown as a
 * percentage and non-movement time as a bare number. The constructor finds the widgets once, sets
 * the bar maxima and attaches listeners. These keep each label in step with its bar and pass only
 * user changes to the controller, as floats. The controller's setters move a bar and its label to
 * a stored value, and the saved state captures nothing.
 */
package com.evsania.s4h.views.options.mandown;

import android.widget.SeekBar;
import android.widget.TextView;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.IntConsumer;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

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
        _sensitivityLevel = view().findViewById(R.id.mandown_sensitivity_level);
        _nonMovementTime = view().findViewById(R.id.mandown_nonmovement_time);
        _nonMovementTimeBar = view().findViewById(R.id.mandown_nonmovement_time_bar);
        _sensitivityLevelBar = view().findViewById(R.id.mandown_sensitivity_level_bar);
        // Sensitivity runs up to 100 %, the non-movement time up to 50; the settings clamp the
        // lower ends. The controller sets the stored values after construction.
        _sensitivityLevelBar.setMax(100);
        _nonMovementTimeBar.setMax(50);
        _sensitivityLevelBar.setOnSeekBarChangeListener(listener(
                progress -> _sensitivityLevel.setText(progress + "%"), controller()::onSensitivityChanged));
        _nonMovementTimeBar.setOnSeekBarChangeListener(listener(
                progress -> _nonMovementTime.setText(String.valueOf(progress)), controller()::onNonMovementMinutesChanged));
    }

    public void setSensitivity(int sensitivity)
    {
        // If the bar already sits at this value, SeekBar calls no listener, so the label is also
        // set here. Otherwise the listener sets it too, with fromUser false, so nothing goes back
        // to the controller.
        _sensitivityLevelBar.setProgress(sensitivity);
        _sensitivityLevel.setText(sensitivity + "%");
    }

    public void setNonMovementTime(int minutes)
    {
        _nonMovementTimeBar.setProgress(minutes);
        _nonMovementTime.setText(String.valueOf(minutes));
    }

    /**
     * Every change updates the label; only the user's changes reach the controller.
     */
    private static SeekBar.OnSeekBarChangeListener listener(IntConsumer label, Consumer<Float> onUserChange)
    {
        return new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                label.accept(progress);
                // Without this guard, the controller's own setProgress calls on activation would
                // be written back to the settings.
                if (fromUser)
                    onUserChange.accept((float) progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        };
    }

    @Override
    public RestoreStateClosure<MandownView> dumpState()
    {
        return dumpState(this);
    }

    private static RestoreStateClosure<MandownView> dumpState(MandownView originalView)
    {
        // The closure captures nothing: the controller sets the stored values on activation.
        return (MandownView newView) -> {

        };
    }

    @Override
    public void recallState(RestoreStateClosure<MandownView> state)
    {

    }
}
