package com.evsania.s4h.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

/**
 * Name and address of a Bluetooth device. The name may be null or empty, as scans report
 * devices that advertise none.
 */
public final class BluetoothDeviceDescription {
    private final String _name;
    private final String _address;

    public BluetoothDeviceDescription(String name, String address) {
        _name = name;
        _address = address;
    }

    public static BluetoothDeviceDescription fromDevice(BluetoothDevice device) {
        // getName returns null when the device's name is not known.
        return new BluetoothDeviceDescription(device.getName(), device.getAddress());
    }

    public String address() {
        return _address;
    }

    /** A device is known by its address; the name may be reported later or not at all. */
    @Override
    public boolean equals(Object other) {
        // TextUtils.equals compares case-sensitively, so one address written in upper and in lower
        // case counts as two devices.
        return other instanceof BluetoothDeviceDescription
                && TextUtils.equals(_address, ((BluetoothDeviceDescription) other)._address);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: descriptions that share an address hash alike, whatever their
        // names.
        return _address == null ? 0 : _address.hashCode();
    }

    /**
     * The label shown to the user: "name (address)", or the address alone when there is no name.
     */
    @Override
    public String toString() {
        // An empty name is treated the same as a null one.
        return TextUtils.isEmpty(_name) ? _address : _name + " (" + _address + ")";
    }
}
