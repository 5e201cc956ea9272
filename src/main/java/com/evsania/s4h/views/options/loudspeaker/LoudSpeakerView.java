/*
 * Shows one switch from its layout and reports each check change to the controller, which sets the
 * switch from stored settings on activation. Its state dump and recall carry nothing, so a
 * recreated view shows whatever the controller sets next.
 */
package com.evsania.s4h.views.options.loudspeaker;

import android.widget.Switch;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

public class LoudSpeakerView extends BasicView<LoudSpeakerViewControllerInterface>
        implements StatefulView<RestoreStateClosure<LoudSpeakerView>>
{
    public LoudSpeakerView(LoudSpeakerViewControllerInterface controller)
    {
        super(controller, R.layout.view_loudspeaker);
        // The listener fires for programmatic setChecked calls as well as user taps, whenever the
        // checked state actually changes.
        loudspeakerStatus().setOnCheckedChangeListener(
                (button, isChecked) -> controller().onLoudSpeakerStatusChanged(isChecked)
        );
    }

    @Override
    public RestoreStateClosure<LoudSpeakerView> dumpState()
    {
        return dumpState(this);
    }

    private static RestoreStateClosure<LoudSpeakerView> dumpState(LoudSpeakerView originalView)
    {
        return (LoudSpeakerView newView) -> {

        };
    }

    public void setLoudspeakerStatus(boolean status)
    {
        loudspeakerStatus().setChecked(status);
    }

    @Override
    public void recallState(RestoreStateClosure<LoudSpeakerView> state)
    {

    }

    /**
     * The switch is looked up again on every call rather than cached in a field.
     */
    private Switch loudspeakerStatus()
    {
        return view().findViewById(R.id.loudspeaker_status);
    }
}
