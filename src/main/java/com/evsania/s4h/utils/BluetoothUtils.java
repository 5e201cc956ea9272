package com.evsania.s4h.utils;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtils {

    /**
     * False as well on devices without a Bluetooth adapter.
     */
    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on hardware without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

}
