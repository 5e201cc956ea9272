package com.evsania.s4h.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * GATT profile of the alarm button: services, characteristics and the values written to them.
 */
public final class BluetoothConstants {

    private BluetoothConstants() {}

    // The button's own service and its characteristics
    public static final UUID VSN_SIMPLE_SERVICE = UUID.fromString("fffffff0-00f7-4000-b000-000000000000");
    /**
     * Takes the byte from DeviceSettings.stealthMode(), where a set bit turns the LED or the sound
     * off.
     */
    public static final UUID STEALH_MODE_CHARACTERISTIC = UUID.fromString("fffffff1-00f7-4000-b000-000000000000");
    /**
     * Takes ENABLE_KEY_DETECTION_VALUE, which selects the presses that are notified.
     */
    public static final UUID KEY_PRESS_DETECTION_CONFIG_CHARACTERISTIC = UUID.fromString("fffffff2-00f7-4000-b000-000000000000");
    /**
     * Notifies KEY_UP, KEY_DOWN or KEY_PRESSED_LONG once its notifications are turned on through
     * CLIENT_CHARACTERISTIC_CONFIG.
     */
    public static final UUID DETECTION_NOTIFY_CHARACTERISTIC = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");
    public static final UUID APP_VERIFICATION_CHARACTERISTIC = UUID.fromString("fffffff5-00f7-4000-b000-000000000000");

    /**
     * Standard descriptor that turns a characteristic's notifications on when
     * ENABLE_NOTIFICATION_VALUE is written to it.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Standard services and characteristics
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * The standard battery level is one byte, a percentage from 0 to 100.
     */
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_NAME_CHARACTERISTIC = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID IMMEDIATE_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    /**
     * Alert level of the standard immediate alert service; writing NO_ALERT_VALUE clears an alert.
     */
    public static final UUID URGEN_ALERT_CHARACTERISTIC = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    /**
     * Written to the verification characteristic right after connecting; the button drops a
     * connection that does not verify.
     */
    public static final byte[] NEW_APP_VERIFICATION_VALUE = new byte[]{(byte) 0x80, (byte) 0xBE, (byte) 0xF5, (byte) 0xAC, (byte) 0xFF};

    /**
     * Detection of both the press-release and the long press-release (bits 0x01 and 0x02).
     */
    public static final byte[] ENABLE_KEY_DETECTION_VALUE = new byte[]{0x03};

    /**
     * Bit 0 of the little-endian configuration value turns notifications on.
     */
    public static final byte[] ENABLE_NOTIFICATION_VALUE = new byte[]{0x01, 0x00};

    /**
     * Immediate alert level "no alert".
     */
    public static final byte[] NO_ALERT_VALUE = new byte[]{0x00};

    // Values notified by the detection characteristic
    public static final byte[] KEY_UP = new byte[]{0x00};
    public static final byte[] KEY_DOWN = new byte[]{0x01};
    public static final byte[] KEY_PRESSED_LONG = new byte[]{0x03};

    /**
     * Time after a long click before the button's alert (red blinking) is cleared, in
     * milliseconds.
     */
    public static final long LONG_CLICK_RED_BLINK_DELAY = TimeUnit.SECONDS.toMillis(5);

    /**
     * The immediate alert characteristic of the connected button; the caller sets the alert level
     * and writes it. Services must have been discovered.
     */
    public static BluetoothGattCharacteristic urgenAlert(BluetoothGatt gatt) {
        // getService returns null when the service is missing or not yet discovered, and the
        // chained call then throws a NullPointerException.
        return gatt.getService(IMMEDIATE_ALERT_SERVICE).getCharacteristic(URGEN_ALERT_CHARACTERISTIC);
    }
}
