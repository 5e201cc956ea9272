/*
 * Runs Bluetooth LE scans through the platform LE scanner in low-latency mode with an empty filter
 * list, and turns each newly seen device address into a description pushed to subscribers.
 * startScan posts a stop to the shared handler, startEndlessScan cancels any pending stop, and
 * both clear the seen-address map before starting, so each run reports a device once. Stops reach
 * the platform only when an LE scanner was obtained and Bluetooth is reported enabled.
 */
package com.evsania.s4h.bluetooth.scanners;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.concurrency.CTHandler;
import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.subscription.ReceiverSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.s4h.bluetooth.BluetoothDeviceDescription;
import com.evsania.s4h.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopScanner implements BluetoothScanner {

    /**
     * Empty when the adapter gives no LE scanner; fetched again at each run.
     */
    private Optional<BluetoothLeScanner> _leScanner;
    private ReceiverSubscription<BluetoothDeviceDescription> _onDeviceDiscovered = new ReceiverSubscription<>();
    private ScanSettings _settings;
    private List<ScanFilter> _scanFilters;
    /**
     * Addresses already reported in the current run, keyed by device address.
     */
    private Map<String, BluetoothDevice> _scannedDevices;
    private BluetoothAdapter _bluetoothAdapter;

    /**
     * The same callback instance goes to start and stop, so the platform stops the matching scan.
     */
    private ScanCallback _scanCallback;

    LollipopScanner(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        _bluetoothAdapter = bluetoothManager.getAdapter();
        _leScanner = Optional.ofNullable(_bluetoothAdapter.getBluetoothLeScanner());
        _settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        _scanFilters = new ArrayList<>();
        _scannedDevices = new HashMap<>();

        _scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Only single results are forwarded; the batch and failure callbacks do nothing
                // beyond the base class.
                onDeviceScanned(result.getDevice());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };
    }

    /**
     * Posted by startScan; checks the adapter's own enabled state, and does nothing when no
     * scanner is present.
     */
    private final Runnable _timedStop = () -> _leScanner.ifPresent(scanner -> {
        if(_bluetoothAdapter.isEnabled())
            scanner.stopScan(_scanCallback);
    });

    @Override
    public void startScan() {
        // Scan stops on its own after SCAN_INTERVAL; an earlier timed stop is dropped so it
        // cannot end this scan early.
        CTHandler.get().removeCallbacks(_timedStop);
        CTHandler.get().postDelayed(_timedStop, SCAN_INTERVAL);
        runScan();
    }

    @Override
    public void stopScan() {
        _leScanner.ifPresent(scanner -> {
            if(BluetoothUtils.isBluetoothEnabled())
                scanner.stopScan(_scanCallback);
        });
    }

    private void runScan() {
        _scannedDevices.clear();
        // Fetched again so a scanner that becomes available after construction is used; if still
        // absent, no scan starts.
        _leScanner = Optional.ofNullable(_bluetoothAdapter.getBluetoothLeScanner());
        _leScanner.ifPresent(scanner -> scanner.startScan(_scanFilters, _settings, _scanCallback));
    }

    @Override
    public void startEndlessScan() {
        // Cancels a timed stop left by an earlier startScan, which would otherwise end this scan
        // within 30 seconds.
        CTHandler.get().removeCallbacks(_timedStop);
        runScan();
    }

    @Override
    public Subscription<Receiver<BluetoothDeviceDescription>> onDeviceDiscovered() {
        return _onDeviceDiscovered;
    }

    private void onDeviceScanned(BluetoothDevice bluetoothDevice) {
        // Example: two results for one address within a run give one description; after runScan
        // clears the map, the next result for that address is reported again.
        if(!_scannedDevices.containsKey(bluetoothDevice.getAddress())) {
            _scannedDevices.put(bluetoothDevice.getAddress(), bluetoothDevice);
            _onDeviceDiscovered.receive(new BluetoothDeviceDescription(bluetoothDevice.getName(),
                    bluetoothDevice.getAddress()));
        }
    }
}
