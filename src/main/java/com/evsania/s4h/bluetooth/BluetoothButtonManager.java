/*
 * Manages a single Bluetooth LE button: it scans for devices, opens a GATT connection, and runs an
 * initialization handshake on the device. It then turns key notifications into click and
 * long-click events. The GATT callback drives the handshake. Each completed write or read triggers
 * the next request, so the callbacks, the _isInitializing flag and the stored state must stay in
 * step. Every outward event goes to a ReceiverSubscription through notifyEventOnUI. An error is
 * always followed by reset(), which disconnects and stops scanning. Callers scan, call
 * connectToDevice with a chosen address, and then listen for connected, click, disconnect and
 * error events.
 */
package com.evsania.s4h.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.annimon.stream.Objects;
import com.annimon.stream.Optional;
import com.welrotec.mdtlib.concurrency.CTHandler;
import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.subscription.ReceiverSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.debug.Logger;
import com.evsania.s4h.bluetooth.scanners.BluetoothScannerWithTimeout;
import com.evsania.s4h.bluetooth.scanners.ScannerProvider;
import com.evsania.s4h.utils.AndroidVersionsUtils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothButtonManager {
    private static final String LOG_TAG = BluetoothButtonManager.class.getSimpleName();
    /**
     * Its discovery events are re-published through _onDiscovered, so subscribers never see the
     * scanner directly.
     */
    private final BluetoothScannerWithTimeout _bluetoothScanner;
    /**
     * Stays empty until the device name has been read during initialization, and is cleared by
     * disconnect() and reset(); while it is empty a later GATT disconnect is not treated as out of
     * range.
     */
    private Optional<BluetoothDeviceDescription> _currentDevice;
    /**
     * Set after the verification write succeeds and cleared once key detection is configured. It
     * gates the alert and stealth-mode steps, so a later alert write (long-click handling) or
     * stealth write (setDeviceState) does not restart the handshake.
     */
    private boolean _isInitializing = false;
    /**
     * Starts with battery level -1 until a battery read replaces it; led and sound flags are
     * replaced through the with* methods.
     */
    private DeviceSettings _connectedDeviceState;
    private Optional<BluetoothGatt> _gatt;
    private BluetoothGattCallback _gattCallback;
    private BluetoothManager _bluetoothManager;
    private BluetoothAdapter _bluetoothAdapter;
    private Context _context;
    /**
     * Last recognised key event, used to accept a release only when it follows a press.
     */
    private Optional<ButtonEvents> _previousEvent;
    /**
     * Updated from onConnectionStateChange before any branching, so it reads STATE_CONNECTED as
     * soon as the link is up, even before the handshake has finished.
     */
    private int _connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Maps each raw key notification payload to a button event; matching compares whole byte
     * arrays.
     */
    private enum ButtonEvents {
        PRESSED(BluetoothConstants.KEY_DOWN),
        RELEASED(BluetoothConstants.KEY_UP),
        LONG_PRESS_RELEASED(BluetoothConstants.KEY_PRESSED_LONG);

        private final byte[] _rawValue;

        ButtonEvents(byte[] rawValue) {
            // The arrays are copied on the way in and out, so no caller can alter the bytes used
            // for matching.
            _rawValue = Arrays.copyOf(rawValue, rawValue.length);
        }

        public byte[] rawValue() {
            return Arrays.copyOf(_rawValue, _rawValue.length);
        }

        public boolean isEqualRawValue(byte[] value) {
            return Arrays.equals(rawValue(), value);
        }
    }

    private ReceiverSubscription<BluetoothDeviceDescription> _onDiscovered = new ReceiverSubscription<>();
    private ReceiverSubscription<BluetoothDeviceDescription> _onConnected = new ReceiverSubscription<>();
    private ReceiverSubscription<BluetoothDeviceDescription> _onDisconnected = new ReceiverSubscription<>();
    private ReceiverSubscription<BluetoothDeviceDescription> _onError = new ReceiverSubscription<>();
    private ReceiverSubscription<BluetoothDeviceDescription> _onButtonClicked = new ReceiverSubscription<>();
    private ReceiverSubscription<BluetoothDeviceDescription> _onButtonLongClick = new ReceiverSubscription<>();
    private ReceiverSubscription<BluetoothDeviceDescription> _onButtonOutOfRange = new ReceiverSubscription<>();

    public BluetoothButtonManager(final Context context, final boolean ledStatus, final boolean soundStatus) {
        _context = context;
        _bluetoothScanner = ScannerProvider.provideBluetoothScanner(_context);
        _currentDevice = Optional.empty();
        // Forwards each discovered device to this manager's own discovery subscribers via the
        // handler post.
        _bluetoothScanner.onDeviceDiscovered().subscribe(r -> notifyEventOnUI(_onDiscovered, r));
        _connectedDeviceState = new DeviceSettings(ledStatus, soundStatus, -1);
        _gatt = Optional.empty();
        _bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        _bluetoothAdapter = _bluetoothManager.getAdapter();

        // Built before any connection attempt, because connectGatt needs it.
        _gattCallback = provideGattCallback();
        // Any reported error tears the connection down through reset().
        _onError.subscribe((described) -> {
            reset();
        });

        _previousEvent = Optional.empty();

        // After a long click, the alert on the device is switched off after
        // LONG_CLICK_RED_BLINK_DELAY, but only if a GATT connection is still held.
        _onButtonLongClick.subscribe(description -> {
            CTHandler.get().postDelayed(() -> {
                _gatt.ifPresent(gatt -> disableRedBlink(gatt));
            }, BluetoothConstants.LONG_CLICK_RED_BLINK_DELAY);
        });
    }

    public void startScan() {
        _bluetoothScanner.startScan();
    }

    /**
     * Clears _currentDevice along with the GATT handle, so the disconnect callback that follows
     * does not raise out-of-range.
     */
    public void disconnect() {
        log("disconnect called");
        _gatt.ifPresent(gatt -> gatt.disconnect());
        _currentDevice = Optional.empty();
        _gatt = Optional.empty();
    }

    public void stopScan() {
        _bluetoothScanner.stopScan();
    }

    /**
     * Any previous connection is dropped and scanning stopped before connecting, so only one GATT
     * link is active at a time.
     */
    public void connectToDevice(final String address) {
        disconnect();
        stopScan();
        _currentDevice = Optional.empty();
        forceConnectToDevice(address);
    }

    void forceConnectToDevice(final String address) {
        BluetoothDevice device = _bluetoothAdapter.getRemoteDevice(address);
        // Uses autoConnect false for a direct connection attempt; ofNullable keeps _gatt empty
        // when connectGatt returns null.
        _gatt = Optional.ofNullable(device.connectGatt(_context, false, _gattCallback));
    }

    /**
     * Returns empty until the handshake has read the device name, even if the link state is
     * already connected, and also when the adapter has been turned off.
     */
    public Optional<BluetoothDeviceDescription> connectedDevice() {
        return _bluetoothAdapter.isEnabled() && _connectionState == BluetoothProfile.STATE_CONNECTED ? _currentDevice : Optional.empty();
    }

    public Subscription<Receiver<BluetoothDeviceDescription>> onDeviceDiscovered() {
        return _onDiscovered;
    }

    public Subscription<Receiver<BluetoothDeviceDescription>> onDeviceConnected() {
        return _onConnected;
    }

    public Subscription<Receiver<BluetoothDeviceDescription>> onDeviceDisconnected() {
        return _onDisconnected;
    }

    public Subscription<Receiver<BluetoothDeviceDescription>> onError() {
        return _onError;
    }

    public Subscription<Receiver<BluetoothDeviceDescription>> onDeviceButtonClicked() {
        return _onButtonClicked;
    }

    Subscription<Receiver<BluetoothDeviceDescription>> onDeviceOutofRange() {
        return _onButtonOutOfRange;
    }

    public Subscription<Receiver<BluetoothDeviceDescription>> onDeviceButtonLongClicked() {
        return _onButtonLongClick;
    }

    public boolean getLedStatus() {
        return _connectedDeviceState.ledEnabled();
    }

    public boolean getSoundStatus() {
        return _connectedDeviceState.soundEnabled();
    }

    /**
     * Ignored unless a link is up and a GATT handle exists. Otherwise it updates the stored
     * settings and writes the derived stealth mode. Because _isInitializing is false outside the
     * handshake, that write's completion does not go on to read the name.
     */
    public void setDeviceState(final boolean ledStatus, final boolean soundStatus) {
        if (_connectionState == BluetoothProfile.STATE_CONNECTED) {
            _gatt.ifPresent(gatt -> {
                _connectedDeviceState = _connectedDeviceState.withLedStatus(ledStatus).withSoundStatus(soundStatus);

                setStealthMode(gatt, _connectedDeviceState.stealthMode());
            });
        }
    }

    public int getBatteryLevel() {
        return _connectedDeviceState.batteryLevel();
    }

    /**
     * True only on Jelly Bean MR2 or later, with a default adapter present and the BLE system
     * feature declared.
     */
    public static boolean isFeatureaAvailable(Context context) {
        return !AndroidVersionsUtils.isPreJellyBeanMR2() && BluetoothAdapter.getDefaultAdapter() != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Delivery goes through CTHandler.post rather than calling receive directly, so subscribers do
     * not run on the thread that invoked the GATT callback.
     */
    private void notifyEventOnUI(final ReceiverSubscription<BluetoothDeviceDescription> onEvent, final BluetoothDeviceDescription deviceDescription) {
        CTHandler.post(() -> onEvent.receive(deviceDescription));
    }

    /**
     * First handshake step: writes the verification value. Its completion in onCharacteristicWrite
     * starts the rest of the chain.
     */
    private void verify(final BluetoothGatt gatt) {
        if (gatt == null) {
            notifyEventOnUI(_onError, null);
        } else {
            log("verification started");
            BluetoothGattCharacteristic mAppVerificationChar = getGattCharacteristic(gatt, BluetoothConstants.VSN_SIMPLE_SERVICE, BluetoothConstants.APP_VERIFICATION_CHARACTERISTIC);
            byte[] newVerificationValue = BluetoothConstants.NEW_APP_VERIFICATION_VALUE;
            mAppVerificationChar.setValue(newVerificationValue);
            gatt.writeCharacteristic(mAppVerificationChar);
        }
    }

    /**
     * Unlike disconnect(), this keeps the _gatt handle, so the long-click alert post can still
     * reach it.
     */
    private void reset() {
        _gatt.ifPresent(gatt -> {
            gatt.disconnect();
        });
        // Cleared like in disconnect, so the disconnect an error causes is not taken for the
        // button leaving range.
        _currentDevice = Optional.empty();

        stopScan();
    }

    /**
     * The int mode is cast to a single byte, so only its low 8 bits are written.
     */
    private void setStealthMode(final BluetoothGatt gatt, final int mode) {
        BluetoothGattService buttonService = gatt.getService(BluetoothConstants.VSN_SIMPLE_SERVICE);
        BluetoothGattCharacteristic mAppStealthCharacteristic = buttonService.getCharacteristic(BluetoothConstants.STEALH_MODE_CHARACTERISTIC);
        mAppStealthCharacteristic.setValue(new byte[]{(byte) mode});
        gatt.writeCharacteristic(mAppStealthCharacteristic);
    }

    /**
     * Relies on onServicesDiscovered having confirmed the button service, since getService would
     * otherwise return null here.
     */
    private void enableKeyPressDetection(final BluetoothGatt gatt) {
        log("enabling key press detection");
        BluetoothGattService buttonService = gatt.getService(BluetoothConstants.VSN_SIMPLE_SERVICE);
        BluetoothGattCharacteristic mAppDetectionConfigChar = buttonService.getCharacteristic(BluetoothConstants.KEY_PRESS_DETECTION_CONFIG_CHARACTERISTIC);
        mAppDetectionConfigChar.setValue(BluetoothConstants.ENABLE_KEY_DETECTION_VALUE);
        gatt.writeCharacteristic(mAppDetectionConfigChar);
    }

    private void readBatteryLevel(final BluetoothGatt gatt) {
        BluetoothGattCharacteristic mAppBatteryLevelChar = getGattCharacteristic(gatt, BluetoothConstants.BATTERY_SERVICE, BluetoothConstants.BATTERY_LEVEL_CHARACTERISTIC);
        gatt.readCharacteristic(mAppBatteryLevelChar);
    }

    private void readName(final BluetoothGatt gatt) {
        BluetoothGattCharacteristic mAppNameChar = getGattCharacteristic(gatt, BluetoothConstants.SERVICE_GENERIC_ACCESS, BluetoothConstants.DEVICE_NAME_CHARACTERISTIC);
        gatt.readCharacteristic(mAppNameChar);
    }

    /**
     * Two steps are needed: setCharacteristicNotification enables local delivery, and writing the
     * client configuration descriptor makes the device send notifications. A failure of either
     * step reports an error instead.
     */
    private void enableKeyPressNotification(final BluetoothGatt gatt) {
        log("enabling key press notification");
        BluetoothGattService buttonService = gatt.getService(BluetoothConstants.VSN_SIMPLE_SERVICE);
        BluetoothGattCharacteristic notifyKeyPressCharacteristic = buttonService.getCharacteristic(BluetoothConstants.DETECTION_NOTIFY_CHARACTERISTIC);

        if (!gatt.setCharacteristicNotification(notifyKeyPressCharacteristic, true)) {
            notifyEventOnUI(_onError, BluetoothDeviceDescription.fromDevice(gatt.getDevice()));
        } else {
            BluetoothGattDescriptor descriptor = notifyKeyPressCharacteristic.getDescriptor(BluetoothConstants.CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                notifyEventOnUI(_onError, BluetoothDeviceDescription.fromDevice(gatt.getDevice()));
            } else {
                descriptor.setValue(BluetoothConstants.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    final void disableRedBlink(final BluetoothGatt gatt) {
        log("disabling alert: stopping red blinks and beeps");
        writeUrgenAlert(gatt, BluetoothConstants.NO_ALERT_VALUE);
    }

    /**
     * The write completes in onCharacteristicWrite. Only during the handshake does that completion
     * lead on to the stealth-mode step.
     */
    private void writeUrgenAlert(final BluetoothGatt gatt, final byte[] value) {
        BluetoothGattCharacteristic characteristic = BluetoothConstants.urgenAlert(gatt);
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Chains getService and getCharacteristic with no null check, so callers depend on the
     * services verified in onServicesDiscovered.
     */
    private BluetoothGattCharacteristic getGattCharacteristic(final BluetoothGatt gatt, final UUID serviceuuid, final UUID charactersticuuid) {
        return gatt.getService(serviceuuid).getCharacteristic(charactersticuuid);
    }

    /**
     * Out-of-range is reported only if a handshake had completed far enough to record this address
     * and nobody cleared it. Example: after disconnect() or an error, _currentDevice is empty, so
     * only the plain disconnect event fires. The GATT object is closed here in every case.
     */
    private void onGattDisconnected(final BluetoothGatt gatt) {
        BluetoothDeviceDescription device = BluetoothDeviceDescription.fromDevice(gatt.getDevice());
        log("gatt disconnected with device: " + device.toString());
        log("current device is: " + _currentDevice);

        if (isConnectedDevice(device)) {
            notifyEventOnUI(_onButtonOutOfRange, device);
        }
        gatt.close();
        notifyEventOnUI(_onDisconnected, device);
    }

    private boolean isConnectedDevice(final BluetoothDeviceDescription device) {
        return _currentDevice.isPresent() && Objects.equals(_currentDevice.get().address(), device.address());
    }

    private BluetoothGattCallback provideGattCallback() {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                // status is only logged; the branch depends on newState alone.
                log(String.format(Locale.US, "connection state: %d status: %d", newState, status));
                _connectionState = newState;
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Connection alone does nothing else; the handshake starts once service
                        // discovery completes.
                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        onGattDisconnected(gatt);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                log(String.format("servicesDiscovered on %s device", TextUtils.isEmpty(gatt.getDevice().getName()) ? "UNKNOWN" : gatt.getDevice().getName()));
                // All three services are required, because every step of the handshake reads from
                // one of them; missing any aborts with an error and a disconnect.
                if (gatt.getService(BluetoothConstants.VSN_SIMPLE_SERVICE) == null
                        || gatt.getService(BluetoothConstants.BATTERY_SERVICE) == null
                        || gatt.getService(BluetoothConstants.SERVICE_GENERIC_ACCESS) == null) {
                    notifyEventOnUI(_onError, BluetoothDeviceDescription.fromDevice(gatt.getDevice()));
                    gatt.disconnect();
                } else {
                    verify(gatt);
                }
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                log("change: " + charToString(characteristic));
                // Notifications from any other characteristic or service are ignored.
                if (isButtonStateDetectionCharacteristic(characteristic)) {
                    final byte[] eventValue = characteristic.getValue();

                    // Reference value for the comparisons below, since Optional.equals compares
                    // contents.
                    Optional<ButtonEvents> buttonPressedEvent = Optional.of(ButtonEvents.PRESSED);

                    // A release counts only if the previous event was PRESSED. Example: DOWN, UP,
                    // UP gives one click, because the first UP moves _previousEvent to RELEASED
                    // and the second UP no longer matches. A press is always recorded, even when
                    // repeated.
                    if (ButtonEvents.PRESSED.isEqualRawValue(eventValue)) {
                        _previousEvent = Optional.of(ButtonEvents.PRESSED);
                    } else if (ButtonEvents.RELEASED.isEqualRawValue(eventValue)
                            && _previousEvent.equals(buttonPressedEvent)) {
                        _previousEvent = Optional.of(ButtonEvents.RELEASED);
                        notifyEventOnUI(_onButtonClicked, BluetoothDeviceDescription.fromDevice(gatt.getDevice()));
                    } else if (ButtonEvents.LONG_PRESS_RELEASED.isEqualRawValue(eventValue)
                            && _previousEvent.equals(buttonPressedEvent)) {
                        _previousEvent = Optional.of(ButtonEvents.LONG_PRESS_RELEASED);
                        notifyEventOnUI(_onButtonLongClick, BluetoothDeviceDescription.fromDevice(gatt.getDevice()));
                    }
                }
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                // Two reads reach this method, in order: the name read sets _currentDevice and
                // triggers the battery read, then the battery read stores the level and starts the
                // key-detection write.
                log("read done: " + charToString(characteristic));
                super.onCharacteristicRead(gatt, characteristic, status);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    notifyEventOnUI(_onError, BluetoothDeviceDescription.fromDevice(gatt.getDevice()));
                } else {
                    if (characteristic.getUuid().equals(BluetoothConstants.DEVICE_NAME_CHARACTERISTIC)) {
                        // The name bytes are decoded as UTF-8 to build the description that later
                        // events and the out-of-range check use.
                        String name = new String(characteristic.getValue(), Charset.forName("utf-8"));
                        _currentDevice = Optional.of(new BluetoothDeviceDescription(name, gatt.getDevice().getAddress()));
                        readBatteryLevel(gatt);
                    }
                    if (characteristic.getUuid().equals(BluetoothConstants.BATTERY_LEVEL_CHARACTERISTIC)) {
                        final byte[] level = characteristic.getValue();
                        // Only the first byte of the value is kept as the battery level.
                        _connectedDeviceState = _connectedDeviceState.withBatteryLevel(level[0]);
                        enableKeyPressDetection(gatt);
                    }
                }
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    notifyEventOnUI(_onError, BluetoothDeviceDescription.fromDevice(gatt.getDevice()));
                }
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                log("write: " + charToString(characteristic) + ", status: " + status);

                // Initialization chain: verification -> alert off -> stealth mode -> name -> battery -> key detection
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    notifyEventOnUI(_onError, BluetoothDeviceDescription.fromDevice(gatt.getDevice()));
                } else if (characteristic.getUuid().equals(BluetoothConstants.APP_VERIFICATION_CHARACTERISTIC)) {
                    _isInitializing = true;
                    disableRedBlink(gatt);
                } else if (characteristic.getUuid().equals(BluetoothConstants.URGEN_ALERT_CHARACTERISTIC) && _isInitializing) {
                    setStealthMode(gatt, _connectedDeviceState.stealthMode());
                } else if (characteristic.getUuid().equals(BluetoothConstants.STEALH_MODE_CHARACTERISTIC) && _isInitializing) {
                    readName(gatt);
                } else if (characteristic.getUuid().equals(BluetoothConstants.KEY_PRESS_DETECTION_CONFIG_CHARACTERISTIC)) {
                    enableKeyPressNotification(gatt);
                    _isInitializing = false;
                    // Connected is announced as soon as the descriptor write has been requested,
                    // not after it completes. If the name was never read, a description built from
                    // the device is used instead.
                    notifyEventOnUI(_onConnected, _currentDevice.orElse(BluetoothDeviceDescription.fromDevice(gatt.getDevice())));
                }
            }
        };
    }

    /**
     * Requires both the notify characteristic UUID and the button service UUID to match.
     */
    private boolean isButtonStateDetectionCharacteristic(final BluetoothGattCharacteristic characteristic) {
        return BluetoothConstants.DETECTION_NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid())
                && BluetoothConstants.VSN_SIMPLE_SERVICE.equals(characteristic.getService().getUuid());
    }

    private void log(final String log) {
        // The thread id prefix shows which thread each callback ran on.
        Logger.i(LOG_TAG, "[" + Thread.currentThread().getId() + "]: " + log);
    }

    /**
     * Produces the UUID and the raw value bytes separated by "|", for logging.
     */
    private static String charToString(final BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString() + "|" + Arrays.toString(characteristic.getValue());
    }
}
