/*
 * Runs Bluetooth LE scans through the adapter's older start and stop calls, reporting each device
 * address once per run to subscribers. startScan posts a stop to the shared handler after
 * SCAN_INTERVAL, startEndlessScan cancels any such pending stop, and stopScan ends the scan right
 * away.
 */
package com.evsania.s4h.bluetooth.scanners;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.welrotec.mdtlib.concurrency.CTHandler;
import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.subscription.ReceiverSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.s4h.bluetooth.BluetoothDeviceDescription;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class PreLollipopScanner implements BluetoothScanner {

    private BluetoothAdapter _bluetoothAdapter;
    private ReceiverSubscription<BluetoothDeviceDescription> _onDeviceDiscovered = new ReceiverSubscription<>();
    /**
     * Addresses reported in the current run; cleared whenever a run starts.
     */
    private Map<String, BluetoothDevice> _scannedDevices;

    private BluetoothAdapter.LeScanCallback _leScanCallback;

    PreLollipopScanner(Context context) {
        BluetoothManager scannerBTManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        _bluetoothAdapter = scannerBTManager.getAdapter();
        _scannedDevices = new HashMap<>();

        // Signal strength and scan record are ignored; only the device is used.
        _leScanCallback = (device, rssi, scanRecord) -> onDeviceScanned(device);
    }

    /**
     * Posted by startScan and cancelled by both start methods, so only the latest timed run's stop
     * stays pending.
     */
    private final Runnable _timedStop = () -> stopScan();

    @Override
    public void startScan() {
        // Scan stops on its own after SCAN_INTERVAL; an earlier timed stop is dropped so it
        // cannot end this scan early.
        CTHandler.get().removeCallbacks(_timedStop);
        CTHandler.get().postDelayed(_timedStop, SCAN_INTERVAL);
        runScan();
    }

    private void runScan() {
        _scannedDevices.clear();
        _bluetoothAdapter.startLeScan(_leScanCallback);
    }

    @Override
    public void startEndlessScan() {
        // Keeps an earlier timed scan's stop from ending this endless scan.
        CTHandler.get().removeCallbacks(_timedStop);
        runScan();
    }

    @Override
    public void stopScan() {
        // Takes the same callback given to startLeScan, which identifies the scan to stop.
        _bluetoothAdapter.stopLeScan(_leScanCallback);
    }

    @Override
    public Subscription<Receiver<BluetoothDeviceDescription>> onDeviceDiscovered() {
        return _onDeviceDiscovered;
    }

    private void onDeviceScanned(BluetoothDevice bluetoothDevice) {
        // A repeated address within a run is dropped, so each device is reported once until the
        // next run clears the map.
        if(!_scannedDevices.containsKey(bluetoothDevice.getAddress())) {
            _scannedDevices.put(bluetoothDevice.getAddress(), bluetoothDevice);
            _onDeviceDiscovered.receive(new BluetoothDeviceDescription(bluetoothDevice.getName(),
                    bluetoothDevice.getAddress()));
        }
    }
}
