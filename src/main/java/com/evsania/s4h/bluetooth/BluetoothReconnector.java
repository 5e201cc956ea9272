package com.evsania.s4h.bluetooth;

import android.content.Context;
import android.text.TextUtils;

import com.welrotec.mdtlib.concurrency.CTHandler;
import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.s4h.bluetooth.scanners.BluetoothEndlessScanner;
import com.evsania.s4h.bluetooth.scanners.ScannerProvider;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.EvsaniaService;
import com.evsania.s4h.utils.BluetoothUtils;

/**
 * Keeps the saved button connected. When Bluetooth turns on or the connected button goes out of
 * range, an endless scan runs until the saved address is seen again; the button is then connected
 * once more. The scan stops when the button connects, when Bluetooth turns off and on cancel.
 */
public class BluetoothReconnector {
    private final Context _context;
    private final Subscription<Receiver<EvsaniaService.BluetoothState>> _bluetoothStateChanged;
    private final BluetoothButtonManager _buttonManager;
    private final BluetoothEndlessScanner _scanner;
    /**
     * Keeps startScan and stopScan from starting a running scanner again or stopping an idle one.
     */
    private boolean _scanning = false;

    private final Receiver<EvsaniaService.BluetoothState> _onBluetoothState = state -> {
        if (state == EvsaniaService.BluetoothState.ENABLED) {
            // Every state other than ENABLED stops the scan, as scanning needs the adapter on.
            startScan();
        } else {
            stopScan();
        }
    };
    private final Receiver<BluetoothDeviceDescription> _onOutOfRange = device -> startScan();
    /**
     * A connection made by any other path ends the scan as well.
     */
    private final Receiver<BluetoothDeviceDescription> _onConnected = device -> stopScan();
    // Scan results may arrive on a binder thread; they are handled on the CTHandler thread.
    private final Receiver<BluetoothDeviceDescription> _onDiscovered =
            device -> CTHandler.post(() -> onDeviceDiscovered(device));

    public BluetoothReconnector(Context context,
                                Subscription<Receiver<EvsaniaService.BluetoothState>> bluetoothStateChanged,
                                BluetoothButtonManager buttonManager) {
        _context = context;
        _bluetoothStateChanged = bluetoothStateChanged;
        _buttonManager = buttonManager;
        _scanner = ScannerProvider.provideBluetoothEndlessScanner(context);

        // Subscribed in the constructor, so reconnection is active from creation until cancel.
        _scanner.onDeviceDiscovered().subscribe(_onDiscovered);
        _bluetoothStateChanged.subscribe(_onBluetoothState);
        _buttonManager.onDeviceOutofRange().subscribe(_onOutOfRange);
        _buttonManager.onDeviceConnected().subscribe(_onConnected);
    }

    /**
     * Stops scanning and drops every subscription; nothing is reconnected afterwards.
     */
    public void cancel() {
        // Stopped first, so no scan keeps running after its listeners are gone.
        stopScan();
        _scanner.onDeviceDiscovered().unsubscribe(_onDiscovered);
        _bluetoothStateChanged.unsubscribe(_onBluetoothState);
        _buttonManager.onDeviceOutofRange().unsubscribe(_onOutOfRange);
        _buttonManager.onDeviceConnected().unsubscribe(_onConnected);
    }

    /**
     * Scans only when a button is saved and the adapter is on; a running scan is left as it is.
     */
    private void startScan() {
        // The saved address is read on every call, so a button saved or removed later takes effect
        // on the next trigger.
        if (!_scanning && !TextUtils.isEmpty(savedAddress()) && BluetoothUtils.isBluetoothEnabled()) {
            _scanning = true;
            _scanner.startEndlessScan();
        }
    }

    private void stopScan() {
        if (_scanning) {
            _scanning = false;
            _scanner.stopScan();
        }
    }

    private void onDeviceDiscovered(BluetoothDeviceDescription device) {
        final String savedAddress = savedAddress();
        // Results posted before the scan stopped are dropped.
        if (_scanning && !TextUtils.isEmpty(savedAddress) && savedAddress.equalsIgnoreCase(device.address())) {
            // Stopped before connecting, so further results of the same scan can't start a second
            // connection.
            stopScan();
            // A button that connected in the meantime is left alone.
            if (!_buttonManager.connectedDevice().isPresent()) {
                _buttonManager.forceConnectToDevice(device.address());
            }
        }
    }

    private String savedAddress() {
        return SettingsManager.instance(_context).bluetoothDefaultDevice();
    }
}
