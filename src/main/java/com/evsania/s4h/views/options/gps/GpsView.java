/*
 * Android view for the GPS settings screen: a switch turns tracking on or off and a spinner picks
 * a log interval, and both forward user changes to the controller. The spinner only reports a
 * selection after a touch has set _isUserSelect, and listeners are detached while the controller
 * fills the widgets, so updates made in code are not echoed back as user changes.
 * showTrackingIntervals keeps the integer list so spinner positions map back to values, while
 * showGpsInterval shows one disabled entry instead. State dump and restore carry nothing.
 */
package com.evsania.s4h.views.options.gps;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

import java.util.List;

public class GpsView
        extends BasicView<GpsViewControllerInterface>
        implements StatefulView<RestoreStateClosure<GpsView>> {
    /**
     * Values behind the spinner rows, in the same order as the adapter strings, so spinner
     * position N reads element N here.
     */
    private List<Integer> _intervals;
    private ArrayAdapter<String> _logIntervalAdapter;
    /**
     * Set by any touch on the spinner and cleared by the next selection callback, marking that
     * selection as made by the user.
     */
    private boolean _isUserSelect;

    /**
     * Initializes a new instance class.
     *
     * @param controller view controller
     */
    public GpsView(GpsViewControllerInterface controller) {
        super(controller, R.layout.view_gps);

        trackingStatus().setOnCheckedChangeListener((button, checked) -> onTrackingStatusChanged(button, checked));

        _logIntervalAdapter = new ArrayAdapter<>(view().getContext(), R.layout.spinner_item);
        logIntervalSpinner().setAdapter(_logIntervalAdapter);
        logIntervalSpinner().setOnTouchListener((view, event) -> {
            _isUserSelect = true;
            return false;
        });

        logIntervalSpinner().setOnItemSelectedListener(itemSelectedListener());
    }

    public void showTrackingIntervals(List<Integer> intervals, int currentPosition) {
        _intervals = intervals;

        // Detached while the adapter contents and selection are replaced, so setSelection does not
        // reach the controller.
        logIntervalSpinner().setOnItemSelectedListener(null);

        _logIntervalAdapter.clear();

        _logIntervalAdapter.addAll(Stream.of(intervals).map(value -> formatInterval(value)).collect(Collectors.toList()));

        logIntervalSpinner().setSelection(currentPosition);
        logIntervalSpinner().setEnabled(true);

        logIntervalSpinner().setOnItemSelectedListener(itemSelectedListener());
    }

    public void showGpsInterval(int gpsInterval) {
        _logIntervalAdapter.clear();
        // The listener stays detached, so the disabled single-entry spinner reports nothing until
        // showTrackingIntervals runs again.
        logIntervalSpinner().setOnItemSelectedListener(null);
        logIntervalSpinner().setEnabled(false);

        _logIntervalAdapter.add(formatInterval(gpsInterval));
    }

    final void onTrackingStatusChanged(View view, boolean status) {
        controller().onGpsStatusChanged(status);
    }

    final String formatInterval(int value) {
        return String.format(getString(R.string.gps_log_location_interval_value), value);
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (_isUserSelect) {
                    _isUserSelect = false;
                    // Example: with intervals [5, 10, 30], a touch that selects row 2 sends 30 to
                    // the controller.
                    controller().onGpsLocationIntervalChanged(_intervals.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                _isUserSelect = false;
            }
        };
    }

    @Override
    public RestoreStateClosure<GpsView> dumpState() {
        return dumpState(this);
    }

    /**
     * Dressing-in the state of this object
     * @param originalView Original object
     * @return Closure that is applied to the partner in the following method call recallState()
     */
    private static RestoreStateClosure<GpsView> dumpState(GpsView originalView) {
        // The closure captures nothing and does nothing when applied.
        return newView -> { };
    }

    @Override
    public void recallState(RestoreStateClosure<GpsView> state) {

    }

    public void setTrackingStatus(boolean status) {
        // The listener is removed around setChecked so a state set by the controller does not call
        // onGpsStatusChanged again.
        trackingStatus().setOnCheckedChangeListener(null);
        trackingStatus().setChecked(status);
        trackingStatus().setOnCheckedChangeListener((button, checked) -> onTrackingStatusChanged(button, checked));
    }

    private String getString(int resId) {
        return controller().androidContext().getString(resId);
    }

    private Spinner logIntervalSpinner() {
        return view().findViewById(R.id.gps_log_interval_spinner);
    }

    private Switch trackingStatus() {
        return view().findViewById(R.id.gps_tracking_status_switcher);
    }
}
