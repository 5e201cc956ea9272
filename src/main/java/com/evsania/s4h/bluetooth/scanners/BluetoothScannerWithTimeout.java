/*
 * Contract for a scanner whose scan ends by itself after a fixed interval, pushing discovered
 * devices to receivers.
 */
package com.evsania.s4h.bluetooth.scanners;

import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.s4h.bluetooth.BluetoothDeviceDescription;

import java.util.concurrent.TimeUnit;

public interface BluetoothScannerWithTimeout {
    /**
     * 30 seconds, held as 30,000 milliseconds.
     */
    long SCAN_INTERVAL = TimeUnit.SECONDS.toMillis(30);
    void startScan();
    void stopScan();
    Subscription<Receiver<BluetoothDeviceDescription>> onDeviceDiscovered();
}
