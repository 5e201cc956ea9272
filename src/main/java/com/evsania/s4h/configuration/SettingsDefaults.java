/*
 * Collects the default values for the app's settings as public constants: phone numbers, server
 * endpoints, feature switches, timings and counts, and PIN codes. One default is taken from the
 * build configuration rather than written here.
 */
package com.evsania.s4h.configuration;

import com.evsania.api.Endpoint;
import com.evsania.s4h.BuildConfig;

public class SettingsDefaults {

	public static final boolean Default_arc = false;

	public static final String Default_AlarmSmsNumber = "+440000000002";
	public static final String Default_AlarmCallNumber = "+440000000001";

	public static final String Default_activityNumber = "+440000000003";

	public static final String Default_BluetoothDevice = "";

	/**
	 * Every endpoint shares the same host and port and differs only by path; the alarm-server and
	 * raw-message defaults are identical, as are the license-server and verification-SMS defaults.
	 */
	public static final Endpoint Default_AlarmServerEndpoint = new Endpoint("http://deviceapi.service.example", 80, "rawmsg.ashx");
	public static final Endpoint Default_LicenseServerEndpoint = new Endpoint("http://deviceapi.service.example", 80, "requestcode.ashx");

	public static final Endpoint Default_RequestVerificationSMSEndpoint = new Endpoint("http://deviceapi.service.example", 80, "requestcode.ashx");
	public static final Endpoint Default_VerifyPhoneEndpoint = new Endpoint("http://deviceapi.service.example", 80, "verify.ashx");
	public static final Endpoint Default_UpdatePinCodeEndpoint = new Endpoint("http://deviceapi.service.example", 80, "requestpin.ashx");
	public static final Endpoint Default_RawMessage = new Endpoint("http://deviceapi.service.example", 80, "rawmsg.ashx");

	// Advanced settings
	public static final boolean Default_notificationsEnabled = true;
	/**
	 * The vibration, man-down, non-movement and loudspeaker features all start enabled, each
	 * paired with its own numeric default nearby.
	 */
	public static final boolean Default_vibrationEnabled = true;
	public static final boolean Default_mandownEnabled = true;
	public static final boolean Default_nonMovementEnabled = true;
	public static final int Default_nonMovementTime = 50;
	public static final boolean Default_loudspeakerEnabled = true;
	public static final int Default_LoudspeakerDelay = 15;

	// Bluetooth settings
	public static final boolean Default_bluetoothSoundStatus = true;
	public static final boolean Default_bluetoothLedStatus = true;

	/**
	 * The hotkey starts enabled with a press count of four, while shake detection starts disabled.
	 */
	public static final boolean Default_HotkeyEnabled = true;
	public static final int Default_HotkeyPresses = 4;
	public static final boolean Default_shakeEnabled = false;
	public static final int Default_shakeSensitivity = 1;
	public static final int Default_shakeTime = 1;

	public static final boolean Default_mapVisibility = false;

	public static final String Default_userPin = "*#99*";
	public static final String Default_pinAdvancedMenu = "*#01*";
	public static final String Default_verificationPin = "";

	/**
	 * The log-activity and voice-memo numbers default to the same value as the activity number
	 * above.
	 */
	public static final String Default_LogActivityNumber = "+440000000003";
	public static final String Default_VoiceMemoNumber = "+440000000003";

	public static final int Default_mandownSensitivity = 1;

	/**
	 * Taken from the build configuration, so whether SMS fallback is allowed by default can differ
	 * between builds.
	 */
	public static final boolean Default_messageSmsFallbackAllowed = BuildConfig.SMS_FALLBACK;
}
