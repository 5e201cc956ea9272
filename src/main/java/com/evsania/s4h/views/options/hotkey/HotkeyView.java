/*
 * Android view for hotkey settings: an enabled switch and a seek bar that choose how many presses
 * trigger the hotkey. The seek bar runs from 0 to max minus min, and its progress is offset by the
 * minimum, so inititialData must run before setPresses or conversions use a minimum of 0. Seek-bar
 * changes reach the controller only when they come from the user.
 */
package com.evsania.s4h.views.options.hotkey;

import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

public class HotkeyView
        extends BasicView<HotkeyViewControllerInterface>
        implements StatefulView<RestoreStateClosure<HotkeyView>> {

    /**
     * Set by inititialData; together they define the press range mapped onto the seek bar.
     */
    private int _maxCount;
    private int _minCount;

    /**
     * Initializes a new instance class.
     *
     * @param controller view controller
     */
    public HotkeyView(HotkeyViewControllerInterface controller) {
        super(controller, R.layout.view_hotkey);

        pressesCountBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress call in setPresses, so showing the stored
                // count does not write it back.
                if (fromUser)
                    controller().onHotkeyPressesCountChanged(progressToPresses(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    @Override
    public RestoreStateClosure<HotkeyView> dumpState() {
        return dumpState(this);
    }

    /**
     * Dressing-in the state of this object
     * @param originalView Original object
     * @return Closure that is applied to the partner in the following method call recallState()
     */
    private static RestoreStateClosure<HotkeyView> dumpState(HotkeyView originalView) {
        return newView -> { };
    }

    @Override
    public void recallState(RestoreStateClosure<HotkeyView> state) {

    }

    public void inititialData(int maxCount, int minCount) {
        _maxCount = maxCount;
        _minCount = minCount;

        ((TextView)view().findViewById(R.id.hotkey_presses_max)).setText(String.valueOf(maxCount));
        ((TextView)view().findViewById(R.id.hotkey_presses_min)).setText(String.valueOf(minCount));

        // The switch listener is attached here, before the controller calls setEnabled, so a
        // setChecked that changes the state also reaches onHotkeyStatusChanged.
        statusSwitch().setOnCheckedChangeListener((button, status) -> controller().onHotkeyStatusChanged(status));

        // Example: min 2 and max 5 give a bar of 0 to 3, and progress 1 means 3 presses.
        pressesCountBar().setMax(maxCount - minCount);
    }

    public void setPresses(int presses) {
        pressesCountBar().setProgress(pressesToProgress(presses));
    }

    public void setEnabled(boolean status) {
        statusSwitch().setChecked(status);
    }

    private Switch statusSwitch() {
        return view().findViewById(R.id.hotkey_enabled_switcher);
    }

    private SeekBar pressesCountBar() {
        return view().findViewById(R.id.hotkey_presses_count);
    }

    private int progressToPresses(int progress) {
        return _minCount + progress;
    }

    private int pressesToProgress(int presses) {
        return presses - _minCount;
    }
}
