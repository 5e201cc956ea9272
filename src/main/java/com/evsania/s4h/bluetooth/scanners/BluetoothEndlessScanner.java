/*
 * Contract for a scanner that runs until told to stop and pushes each discovered device to
 * subscribed receivers.
 */
package com.evsania.s4h.bluetooth.scanners;

import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.s4h.bluetooth.BluetoothDeviceDescription;

public interface BluetoothEndlessScanner {
    void startEndlessScan();
    void stopScan();
    Subscription<Receiver<BluetoothDeviceDescription>> onDeviceDiscovered();
}
