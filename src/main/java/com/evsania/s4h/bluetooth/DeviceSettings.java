package com.evsania.s4h.bluetooth;

import com.evsania.s4h.bluetooth.utils.BitFlag;

/**
 * LED and sound state of the button and its last read battery level. Instances do not change;
 * the with* methods return changed copies.
 */
public final class DeviceSettings {
    /**
     * Bits of the stealth mode byte; a set bit turns the function off, so 0 is the normal mode.
     */
    private static final int STEALTH_LED_DISABLED = 0x01;
    private static final int STEALTH_SOUND_DISABLED = 0x02;

    private final boolean _ledEnabled;
    private final boolean _soundEnabled;
    /**
     * Carried unchanged by withLedStatus and withSoundStatus; it has no part in stealthMode().
     */
    private final int _batteryLevel;

    public DeviceSettings(boolean ledEnabled, boolean soundEnabled, int batteryLevel) {
        _ledEnabled = ledEnabled;
        _soundEnabled = soundEnabled;
        _batteryLevel = batteryLevel;
    }

    public boolean ledEnabled() {
        return _ledEnabled;
    }

    public boolean soundEnabled() {
        return _soundEnabled;
    }

    public int batteryLevel() {
        return _batteryLevel;
    }

    /**
     * The value written to the stealth mode characteristic for the current LED and sound state.
     */
    public int stealthMode() {
        // LED off with sound on gives 0x01, both off give 0x03, both on give 0.
        BitFlag mode = new BitFlag(0);
        if (!_ledEnabled) {
            mode.set(STEALTH_LED_DISABLED);
        }
        if (!_soundEnabled) {
            mode.set(STEALTH_SOUND_DISABLED);
        }
        return mode.toInt();
    }

    /**
     * Returns a new instance and leaves this one unchanged, as the other with* methods do.
     */
    public DeviceSettings withLedStatus(boolean ledEnabled) {
        return new DeviceSettings(ledEnabled, _soundEnabled, _batteryLevel);
    }

    public DeviceSettings withSoundStatus(boolean soundEnabled) {
        return new DeviceSettings(_ledEnabled, soundEnabled, _batteryLevel);
    }

    public DeviceSettings withBatteryLevel(int batteryLevel) {
        return new DeviceSettings(_ledEnabled, _soundEnabled, batteryLevel);
    }
}
