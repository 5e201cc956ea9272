/*
 * Builds the Bluetooth options screen: a device spinner whose position 0 is always a "none"
 * placeholder, a modes spinner, a battery label and a refresh button, all wired to the controller.
 * The controller fills the device list with clearDevices and addDevice, and pins a device with
 * setSelectedDevice. User picks reach onDeviceSelected only when the device differs from the one
 * tracked in _currentSelected. Picking the placeholder only clears that tracking. setModes
 * replaces the mode list with its listener detached, so the controller hears only user picks. The
 * state hooks keep nothing.
 */
package com.evsania.s4h.views.options.bluetooth;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.utils.ViewClickHandler;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;
import com.evsania.s4h.bluetooth.BluetoothDeviceDescription;

import java.util.List;

public class BluetoothView
        extends BasicView<BluetoothViewControllerInterface>
        implements StatefulView<RestoreStateClosure<BluetoothView>> {

    /**
     * Device last set or reported; empty means the placeholder. Each pick is compared with it so
     * the same device is never reported twice in a row.
     */
    private Optional<BluetoothDeviceDescription> _currentSelected = Optional.empty();
    /**
     * Since equals compares devices only, this placeholder equals any item with an empty device.
     */
    private final BluetoothSpinnerItem EMPTY = new BluetoothSpinnerItem(getString(R.string.bluetooth_device_none), Optional.empty());
    private Spinner _devicesSpinner;
    private ArrayAdapter<BluetoothSpinnerItem> _adapter;
    private AdapterView.OnItemSelectedListener _onDeviceSelected;
    private AdapterView.OnItemSelectedListener _onModeSelected;
    private ArrayAdapter<BluetoothViewControllerInterface.DeviceStateMatcher> _modesAdapter;
    private Spinner _modesSpinner;
    private TextView _batteryLevel;

    public BluetoothView(BluetoothViewControllerInterface controller) {
        super(controller, R.layout.view_bluetooth);
        _devicesSpinner = view().findViewById(R.id.bluetooth_discovered_devices);

        // The first ("none") entry is hidden in the dropdown list
        _adapter = new ArrayAdapter<BluetoothSpinnerItem>(controller().androidContext(), R.layout.spinner_item) {
            @Override
            public @NonNull View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                // Position 0 gets an empty Space so the placeholder never appears in the dropdown.
                // A recycled Space is not handed to super; passing null there makes the adapter
                // inflate a fresh spinner_item row instead.
                return position == 0
                        ? new Space(parent.getContext())
                        : super.getDropDownView(
                        position,
                        convertView instanceof Space ? null : convertView,
                        parent);
            }
        };
        _adapter.setDropDownViewResource(R.layout.spinner_item);
        _onDeviceSelected = new AdapterView.OnItemSelectedListener() {

            // The first selection event is ignored
            private boolean _setted = false;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The first report, whatever its position, never reaches the controller or changes
                // _currentSelected.
                if (_setted == false) {
                    _setted = true;
                    return;
                }
                BluetoothSpinnerItem selected = _adapter.getItem(position);
                // Placeholder picked: tracking is cleared and position 0 reselected, with no
                // controller call.
                if (!selected.device().isPresent()) {
                    removeSelection();
                } else {
                    selected.device()
                            .ifPresent(device -> {
                                // Example: after setSelectedDevice(D), _currentSelected holds D,
                                // so the selection event for D stops here and the programmatic
                                // selection is not echoed to the controller.
                                if (!_currentSelected.equals(selected.device())) {
                                    _currentSelected = selected.device();
                                    controller().onDeviceSelected(device);
                                }
                            });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        _onModeSelected = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Every mode report is forwarded without comparing it with the previous mode.
                controller().onModeChanged(_modesAdapter.getItem(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        _devicesSpinner.setOnItemSelectedListener(_onDeviceSelected);
        // The placeholder is added before the adapter is attached, so index 0 exists from the
        // start.
        _adapter.add(EMPTY);
        _devicesSpinner.setAdapter(_adapter);
        _modesAdapter = new ArrayAdapter<>(controller().androidContext(), R.layout.spinner_item);
        _modesSpinner = view().findViewById(R.id.bluetooth_button_modes);
        _modesSpinner.setAdapter(_modesAdapter);
        _batteryLevel = view().findViewById(R.id.battery_level);
        // Refresh button only forwards to the controller.
        ViewClickHandler.catchClick(view(), R.id.bluetooth_refresh, controller()::onRefresh);
    }

    /**
     * INVISIBLE keeps the block's layout space, unlike GONE.
     */
    public void deviceSettingsShow(boolean status) {
        if (status) {
            view().findViewById(R.id.device_description).setVisibility(View.VISIBLE);
        } else {
            view().findViewById(R.id.device_description).setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public RestoreStateClosure<BluetoothView> dumpState() {
        return dumpState(this);
    }

    private static RestoreStateClosure<BluetoothView> dumpState(BluetoothView originalView) {
        return newView -> {
        };
    }

    @Override
    public void recallState(RestoreStateClosure<BluetoothView> state) {

    }

    public void clearDevices() {
        _adapter.clear();
        // Re-adding the placeholder keeps it at index 0. _currentSelected is not reset, so picking
        // the same device again after a refresh is still not reported.
        _adapter.add(EMPTY);
    }

    public void addDevice(BluetoothDeviceDescription device) {
        // Appended after the placeholder with no duplicate check, unlike setSelectedDevice.
        _adapter.add(BluetoothSpinnerItem.from(device));
    }

    public void setSelectedDevice(BluetoothDeviceDescription device) {
        BluetoothSpinnerItem item = BluetoothSpinnerItem.from(device);
        // getPosition relies on equals, which matches items by device, so a device already listed
        // is selected rather than added again.
        if (_adapter.getPosition(item) < 0) {
            _adapter.add(item);
        }
        // Set before setSelection so the resulting selection event matches and is not forwarded.
        _currentSelected = Optional.of(device);
        // Position is looked up again after a possible add. Example: with [none, A], selecting B
        // appends it at index 2 and selects 2.
        _devicesSpinner.setSelection(_adapter.getPosition(item));
    }

    public void removeSelection() {
        _currentSelected = Optional.empty();
        _devicesSpinner.setSelection(0);
    }

    public void setModes(List<BluetoothViewControllerInterface.DeviceStateMatcher> modes, int pos) {
        _modesAdapter.clear();
        // The listener is detached while the list is refilled and the position set, so the
        // controller is not told of a mode it supplied itself. setSelection(pos, false) applies
        // the position at once rather than at the next layout, when the listener is back. pos
        // must be a valid index into modes.
        _modesSpinner.setOnItemSelectedListener(null);
        _modesAdapter.addAll(modes);
        _modesSpinner.setSelection(pos, false);
        _modesSpinner.setOnItemSelectedListener(_onModeSelected);
    }

    public void setBatteryLevel(int level) {
        // The resource string is used as a format pattern with the level as its only argument.
        _batteryLevel.setText(String.format(getString(R.string.bluetooth_battery_status), level));
    }

    /**
     * Resource strings come through the controller's Android context.
     */
    private String getString(int resId) {
        return controller().androidContext().getString(resId);
    }

    /**
     * Spinner entry pairing a display label with an optional device; toString supplies the label
     * the adapter shows.
     */
    static class BluetoothSpinnerItem {

        private final String _name;
        private final Optional<BluetoothDeviceDescription> _device;

        BluetoothSpinnerItem(
                String name,
                Optional<BluetoothDeviceDescription> device) {
            _name = name;
            _device = device;
        }

        Optional<BluetoothDeviceDescription> device() { return _device; }

        /**
         * The label is the device's own toString.
         */
        public static BluetoothSpinnerItem from(@NonNull BluetoothDeviceDescription device) {
            return new BluetoothSpinnerItem(
                    device.toString(),
                    Optional.of(device));
        }

        @Override
        public String toString() {
            return _name;
        }

        @Override
        public boolean equals(Object other) {
            // Equality and hash use the device only, so ArrayAdapter.getPosition finds an item by
            // device whatever its label.
            return other instanceof BluetoothSpinnerItem && _device.equals(((BluetoothSpinnerItem) other)._device);
        }

        @Override
        public int hashCode() {
            return _device.hashCode();
        }
    }
}
