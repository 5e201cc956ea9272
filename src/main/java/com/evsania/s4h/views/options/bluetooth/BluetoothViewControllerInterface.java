/*
 * Callbacks the Bluetooth view needs from its controller: an Android context plus reports of
 * refresh clicks, device picks and mode picks. DeviceStateMatcher is an immutable named pair of
 * LED and sound flags. Its name is what the modes spinner shows, because ArrayAdapter labels items
 * by toString.
 */
package com.evsania.s4h.views.options.bluetooth;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.bluetooth.BluetoothDeviceDescription;

/**
 * View controller for bluetooth selection UI
 */
public interface BluetoothViewControllerInterface extends HaveAndroidContext {

    void onRefresh();
    void onDeviceSelected(BluetoothDeviceDescription device);
    void onModeChanged(BluetoothViewControllerInterface.DeviceStateMatcher mode);

    /**
     * No equals override, so two matchers with equal fields are still distinct objects.
     */
    class DeviceStateMatcher {
        private final boolean _led;
        private final boolean _sound;
        private final String _name;

        public DeviceStateMatcher(boolean led, boolean sound, String name) {
            _led = led;
            _sound = sound;
            _name = name;
        }

        public boolean led() {
            return _led;
        }

        public boolean sound() {
            return _sound;
        }

        public String name() {
            return _name;
        }

        @Override
        public String toString() {
            return _name;
        }
    }
}
