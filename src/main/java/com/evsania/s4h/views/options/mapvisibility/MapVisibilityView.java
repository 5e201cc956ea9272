/*
 * Shows one map-visibility switch, taken from the layout once at construction, and reports every
 * check change to the controller, which sets the switch from settings on activation. Its state
 * dump and recall carry nothing, so a recreated view relies on the controller to set the switch
 * again.
 */
package com.evsania.s4h.views.options.mapvisibility;

import android.widget.Switch;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

public class MapVisibilityView extends BasicView<MapVisibilityViewControllerInterface>
    implements StatefulView<RestoreStateClosure<MapVisibilityView>>
{
    private Switch _mapStatus;

    public MapVisibilityView(MapVisibilityViewControllerInterface controller)
    {
        super(controller, R.layout.view_map_visibility);
        _mapStatus = view().findViewById(R.id.map_visibility_status);
        // Fires for setChecked calls as well as user taps, whenever the checked state actually
        // changes.
        _mapStatus.setOnCheckedChangeListener(
            (button, isChecked) -> controller().onMapVisibilityStatusChanged(isChecked)
        );
    }

    public void setMapVisibilityStatus(boolean status)
    {
        _mapStatus.setChecked(status);
    }

    @Override
    public RestoreStateClosure<MapVisibilityView> dumpState()
    {
        return dumpState(this);
    }

    private static RestoreStateClosure<MapVisibilityView> dumpState(MapVisibilityView originalView)
    {
        return (MapVisibilityView newView) -> {

        };
    }

    @Override
    public void recallState(RestoreStateClosure<MapVisibilityView> state)
    {

    }
}
