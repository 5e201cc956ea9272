/*
 * Keeps the app's dispatch settings behind one shared object. The constructor wraps each setting
 * in a holder created with the application context, a key string and a default, and the public
 * methods read or write through those holders one value at a time. Callers reach it through
 * instance(), which builds the object on first use and returns the same one afterwards. Nullable
 * identifiers come back as Optional, expiry dates are held as millisecond longs and rebuilt as
 * Date, server ports are held as text, and the hot-key press count is exposed through a bounded
 * LimitedInt.
 */
package com.evsania.s4h.dispatch;

import android.content.Context;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Supplier;
import com.welrotec.mdtlib.persistence.PersistentBoolean;
import com.welrotec.mdtlib.persistence.PersistentInt;
import com.welrotec.mdtlib.persistence.PersistentLong;
import com.welrotec.mdtlib.persistence.PersistentString;
import com.evsania.s4h.configuration.LimitedInt;
import com.evsania.s4h.configuration.SettingsDefaults;

import java.util.Date;

public class SettingsManager {
    
    /**
     * Stays null until the first instance() call creates the object.
     */
    private static SettingsManager _sharedInstance;
    /**
     * Only the first caller's context is used. Later calls return the existing object and ignore
     * their argument, so every caller shares the same holders.
     */
    public static SettingsManager instance(Context context) {
        if (_sharedInstance == null) {
            _sharedInstance = new SettingsManager(context);
        }
        return _sharedInstance;
    }
    
    /**
     * Always the application context, never the caller's, because this object lives as long as the
     * static field that holds it.
     */
    private Context _context;
    
    private SettingsManager(Context context) {
        // getApplicationContext() keeps an activity or service passed to instance() from being
        // held by the static singleton after it ends.
        _context = context.getApplicationContext();

        // The firebase id, phone number and verification code start as null, which the Optional
        // getters below report as empty.
        String firebaseIdDefault = null;
        _firebaseId = new PersistentString(_context, "SettingsManager.firebaseId", firebaseIdDefault);

        String phoneDefault = null;
        _phoneNumber = new PersistentString(_context, "SettingsManager.phoneNumber", phoneDefault);

        // The user id default is not null, and userId() returns the raw string rather than an
        // Optional.
        String userIdDefault = "";
        _userId = new PersistentString(_context, "SettingsManager.userId", userIdDefault);
    
        String phoneVerifiedWithDefault = null;
        _phoneVerifiedWithCode = new PersistentString(_context, "SettingsManager.phoneVerifiedWithCode", phoneVerifiedWithDefault);
    
        // With a zero default, both expiry getters return new Date(0), the epoch start, until a
        // real date is saved.
        Long verificationExpireDefault = 0L;
        _verificationExpire = new PersistentLong(_context, "SettingsManager.verificationExpire", verificationExpireDefault);
    
        Long licenseExpireDefault = 0L;
        // The key ends in licenseExpireDate while the field is _licenseExpire; the holder is
        // created with the key string, not the field name.
        _licenseExpire = new PersistentLong(_context, "SettingsManager.licenseExpireDate", licenseExpireDefault);
        
        Boolean permissionsAskedDefault = false;
        _permissionsAsked = new PersistentBoolean(_context, "SettingsManager.permissionsAsked", permissionsAskedDefault);
        
        Boolean autostartEnabledDefault = true;
        _autostartEnabled = new PersistentBoolean(_context, "SettingsManager.autostartEnabled", autostartEnabledDefault);
        
        String alarmCallNumberDefault = SettingsDefaults.Default_AlarmCallNumber;
        _alarmCallNumber = new PersistentString(_context, "SettingsManager.alarmCallNumber", alarmCallNumberDefault);
        
        String alarmSmsNumberDefault = SettingsDefaults.Default_AlarmSmsNumber;
        _alarmSmsNumber = new PersistentString(_context, "SettingsManager.alarmSmsNumber", alarmSmsNumberDefault);
        
        // Each server endpoint default is split into three separately kept parts (host, script and
        // port), so each part can be changed on its own.
        String alarmServerAddressDefault = SettingsDefaults.Default_AlarmServerEndpoint.host();
        _alarmServerAddress = new PersistentString(_context, "SettingsManager.alarmServerAddress", alarmServerAddressDefault);

        String alarmServerScriptDefault = SettingsDefaults.Default_AlarmServerEndpoint.script();
        _alarmServerScript = new PersistentString(_context, "SettingsManager.alarmServerScript", alarmServerScriptDefault);

        // Ports are held as text, so the default int port goes through String.valueOf; a port of
        // 8080 becomes "8080", and alarmServerPort() hands back that text, not a number.
        String alarmServerPortDefault = String.valueOf(SettingsDefaults.Default_AlarmServerEndpoint.port());
        _alarmServerPort = new PersistentString(_context, "SettingsManager.alarmServerPort", alarmServerPortDefault);
        
        String bluetoothDefaultDeviceDefault = SettingsDefaults.Default_BluetoothDevice;
        _bluetoothDefaultDevice = new PersistentString(_context, "SettingsManager.bluetoothDefaultDevice", bluetoothDefaultDeviceDefault);
        
        String licenseServerAddressDefault = SettingsDefaults.Default_LicenseServerEndpoint.host();
        _licenseServerAddress = new PersistentString(_context, "SettingsManager.licenseServerAddress", licenseServerAddressDefault);

        String licenseServerScriptDefault = SettingsDefaults.Default_LicenseServerEndpoint.script();
        _licenseServerScript = new PersistentString(_context, "SettingsManager.licenseServerScript", licenseServerScriptDefault);

        String licenseServerPortDefault = String.valueOf(SettingsDefaults.Default_LicenseServerEndpoint.port());
        _licenseServerPort = new PersistentString(_context, "SettingsManager.licenseServerPort", licenseServerPortDefault);
        
        String voiceMemoNumberDefault = SettingsDefaults.Default_VoiceMemoNumber;
        _voiceMemoNumber = new PersistentString(_context, "SettingsManager.voiceMemoNumber", voiceMemoNumberDefault);
        
        Boolean isLicenseAcceptedDefault = false;
        _licenseAccepted = new PersistentBoolean(_context, "SettingsManager.isLicenseAccepted", isLicenseAcceptedDefault);
    
        // The press count starts at the lower bound, 4.
        Integer hotkeyPressesDefault = HOTKEY_MIN_COUNT;
        PersistentInt hotkeyPresses = new PersistentInt(_context, "SettingsManager.hotkeyPresses", hotkeyPressesDefault);
        // The consumer and supplier let LimitedInt write and read through this PersistentInt
        // without being handed it directly. The bounds 4 and 10 are passed to LimitedInt along
        // with them.
        Consumer<Integer> consumer = (Integer value) -> hotkeyPresses.set(value);
        Supplier<Integer> supplier = () -> hotkeyPresses.get();
        _hotkeyPresses = new LimitedInt(consumer, supplier, HOTKEY_MIN_COUNT, HOTKEY_MAX_COUNT);
    
        Boolean hotkeyEnabledDefault = SettingsDefaults.Default_HotkeyEnabled;
        _hotkeyEnabled = new PersistentBoolean(_context, "SettingsManager.hotkeyEnabled", hotkeyEnabledDefault);
    
        Integer loudspeakerDelayDefault = SettingsDefaults.Default_LoudspeakerDelay;
        // Unlike the hot-key count, the loudspeaker delay is given no bounds here, and
        // setLoudspeakerDelay passes on whatever int it receives.
        _loudspeakerDelay = new PersistentInt(_context, "SettingsManager.loudspeakerDelay", loudspeakerDelayDefault);
    
        Boolean loudspeakerEnabledDefault = SettingsDefaults.Default_loudspeakerEnabled;
        _loudspeakerEnabled = new PersistentBoolean(_context, "SettingsManager.loudspeakerEnabled", loudspeakerEnabledDefault);
        
        Boolean vibrationEnabledDefault = SettingsDefaults.Default_vibrationEnabled;
        _vibrationEnabled = new PersistentBoolean(_context, "SettingsManager.vibrationEnabled", vibrationEnabledDefault);
        
        Boolean notificationsEnabledDefault = SettingsDefaults.Default_notificationsEnabled;
        _notificationsEnabled = new PersistentBoolean(_context, "SettingsManager.notificationsEnabled", notificationsEnabledDefault);
      
        Boolean mapVisibilityDefault = SettingsDefaults.Default_mapVisibility;
        _mapVisibility = new PersistentBoolean(_context, "SettingsManager.mapVisibility", mapVisibilityDefault);
    
        Boolean arcDefault = SettingsDefaults.Default_arc;
        _arc = new PersistentBoolean(_context, "SettingsManager.arc", arcDefault);
        
        String activityNumberDefault = SettingsDefaults.Default_activityNumber;
        _activityNumber = new PersistentString(_context, "SettingsManager.activityNumber", activityNumberDefault);
        
        _positionSenderSettings = new PositionSenderSettings(_context);
        
        String verificationPinDefault = "";
        _verificationPin = new PersistentString(_context, "SettingsManager.verificationPin", verificationPinDefault);
    
        String pinAdvancedMenuDefault = SettingsDefaults.Default_pinAdvancedMenu;
        // The key string is passed exactly as written and differs from the field and method names.
        _pinAdvancedMenu = new PersistentString(_context, "SettingsManager.pinAdvencedMenu", pinAdvancedMenuDefault);
    
        String userPinDefault = SettingsDefaults.Default_userPin;
        _userPin = new PersistentString(_context, "SettingsManager.userPin", userPinDefault);
    
        Boolean messageSmsFallbackDefault = SettingsDefaults.Default_messageSmsFallbackAllowed;
        _messageSmsFallbackAllowed = new PersistentBoolean(_context, "SettingsManager.messageSmsFallbackAllowed", messageSmsFallbackDefault);
    
        _positionSenderSettings = new PositionSenderSettings(_context);
    
        // Man-down settings get their own object built from the same application context, handed
        // out whole by mandownSettings().
        _mandownSettings = new MandownSettings(_context);
    
        Boolean bluetoothLedStatusDefault = SettingsDefaults.Default_bluetoothLedStatus;
        // The key names a notification status rather than the LED field; the key string is what
        // the holder is created with.
        _bluetoothLedStatus = new PersistentBoolean(_context, "SettingsManager.bluetoothNotificaionStatus", bluetoothLedStatusDefault);

        Boolean bluetoothSoundStatusDefault = SettingsDefaults.Default_bluetoothSoundStatus;
        _bluetoothSoundStatus = new PersistentBoolean(_context, "SettingsManager.bluetoothSoundStatus", bluetoothSoundStatusDefault);
    }
    
    /**
     * These fields are declared after the constructor but all are assigned there, so none is null
     * once instance() returns.
     */
    private PersistentString _firebaseId;

    private PersistentString _phoneNumber, _userId, _phoneVerifiedWithCode;
    private PersistentLong _verificationExpire, _licenseExpire;
    private PersistentBoolean _permissionsAsked, _autostartEnabled;
    private PersistentString _alarmCallNumber, _alarmSmsNumber;
    private PersistentString _alarmServerAddress, _alarmServerScript, _alarmServerPort;
    private PersistentString _bluetoothDefaultDevice;
    private PersistentString _licenseServerAddress, _licenseServerScript, _licenseServerPort;
    private PersistentString _voiceMemoNumber;
    private PersistentBoolean _licenseAccepted;
    private PersistentString _verificationPin, _pinAdvancedMenu, _userPin;
    
    //region Hot-key
    
    private static final int HOTKEY_MIN_COUNT = 4;
    /**
     * Both hot-key bounds are compile-time constants, which is why the constructor can use them
     * before their declarations.
     */
    private static final int HOTKEY_MAX_COUNT = 10;
    
    /**
     * Bounded view over the stored press count, assembled in the constructor.
     */
    private LimitedInt _hotkeyPresses;
    private PersistentBoolean _hotkeyEnabled;
    
    /**
     * @return Number of hot-key presses. Limits: [{@link #HOTKEY_MIN_COUNT},
     * {@link #HOTKEY_MAX_COUNT}]
     */
    public LimitedInt hotkeyPresses() {
        // Returns the shared LimitedInt itself, so callers read and change the count through it;
        // this class has no separate setter.
        return _hotkeyPresses;
    }
    
    public boolean hotkeyEnabled() {
        return _hotkeyEnabled.get();
    }
    
    public void setHotkeyEnabled(boolean value) {
        _hotkeyEnabled.set(value);
    }
    
    //endregion Hot-key
    
    //region Alarm
    
    public String alarmCallNumber() {
        // Also written by setVerificationData, which passes its alarmNumber argument here.
        return _alarmCallNumber.get();
    }
    
    public void setAlarmCallNumber(String value) {
        _alarmCallNumber.set(value);
    }
    
    public String alarmSmsNumber() {
        return _alarmSmsNumber.get();
    }
    
    public void setAlarmSmsNumber(String value) {
        _alarmSmsNumber.set(value);
    }
    
    public String alarmServerAddress() {
        return _alarmServerAddress.get();
    }
    
    public void setAlarmServerAddress(String value) {
        _alarmServerAddress.set(value);
    }

    public String alarmServerScript() {
        return _alarmServerScript.get();
    }

    public void setAlarmServerScript(String value) {
        _alarmServerScript.set(value);
    }

    public String alarmServerPort() {
        return _alarmServerPort.get();
    }

    public void setAlarmServerPort(String value) {
        _alarmServerPort.set(value);
    }
    
    public String licenseServerAddress() {
        return _licenseServerAddress.get();
    }
    
    public void setLicenseServerAddress(String value) {
        _licenseServerAddress.set(value);
    }

    public String licenseServerScript() {
        return _licenseServerScript.get();
    }

    public void setLicenseServerScript(String value) {
        _licenseServerScript.set(value);
    }

    public String licenseServerPort() {
        return _licenseServerPort.get();
    }

    public void setLicenseServerPort(String value) {
        _licenseServerPort.set(value);
    }
    
    public String voiceMemoNumber() {
        // Also written by setVerificationData.
        return _voiceMemoNumber.get();
    }
    
    public void setVoiceMemoNumber(String value) {
        _voiceMemoNumber.set(value);
    }
    
    public String pinAdvancedMenu() {
        return _pinAdvancedMenu.get();
    }
    
    public void setPinAdvancedMenu(String value) {
        _pinAdvancedMenu.set(value);
    }
    
    /**
     * Defaults to true, set literally in the constructor rather than taken from SettingsDefaults.
     */
    public boolean isAutostartEnabled() {
        return _autostartEnabled.get();
    }
    
    public void setAutostartEnabled(boolean status) {
        _autostartEnabled.set(status);
    }
    
    //endregion Alarm
    
    public String userId() {
        return _userId.get();
    }

    public Optional<String> firebaseIdSentToServer() {
        // Optional.ofNullable turns the null default into an empty Optional, so an id never saved
        // reads as absent.
        return Optional.ofNullable(_firebaseId.get());
    }

    public void saveFirebaseIdSentToServer(String firebaseId) {
        // The value saved here is what firebaseIdSentToServer() reads back.
        _firebaseId.set(firebaseId);
    }
    
    public Optional<String> phoneNumber() {
        // In this class only setCredentials writes the phone number, so this stays empty until
        // that call.
        return Optional.ofNullable(_phoneNumber.get());
    }
    
    public Optional<String> codePhoneVerifiedWith() {
        return Optional.ofNullable(_phoneVerifiedWithCode.get());
    }
    
    public void saveCodePhoneVerifiedWith(String code) {
        _phoneVerifiedWithCode.set(code);
    }
    
    public void setVerificationExpire(Date date) {
        // Keeps milliseconds since the epoch. A null date throws NullPointerException at getTime()
        // before anything is written.
        _verificationExpire.set(date.getTime());
    }
    
    public Date verificationExpireDate() {
        // Builds a new Date from the stored milliseconds on each call, so changing the returned
        // object does not change the setting.
        return new Date(_verificationExpire.get());
    }
    
    public void setLicenseExpireDate(Date date) {
        _licenseExpire.set(date.getTime());
    }
    
    public Date licenseExpireDate() {
        return new Date(_licenseExpire.get());
    }
    
    public boolean isPermissionAsked() {
        return _permissionsAsked.get();
    }
    
    public void setPermissionAsked() {
        // One-way flag: this class offers no way to set it back to false.
        _permissionsAsked.set(true);
    }
    
    public boolean isLicenseAccepted() {
        return _licenseAccepted.get();
    }
    
    public void acceptLicence() {
        // Like the permission flag, acceptance can only be set to true through this class.
        _licenseAccepted.set(true);
    }
    
    public int loudspeakerDelay() {
        // Returns the stored int as is; no range is applied on read or write.
        return _loudspeakerDelay.get();
    }
    
    public void setLoudspeakerDelay(int value) {
        _loudspeakerDelay.set(value);
    }
    
    public boolean loudspeakerEnabled() {
        return _loudspeakerEnabled.get();
    }
    
    public void setLoudspeakerEnabled(boolean enabled) {
        _loudspeakerEnabled.set(enabled);
    }
    
    public boolean vibrationEnabled() {
        return _vibrationEnabled.get();
    }
    
    public void setVibrationEnabled(boolean value) {
        _vibrationEnabled.set(value);
    }
    
    public boolean notificationsEnabled() {
        return _notificationsEnabled.get();
    }
    
    public void setNotificationsEnabled(boolean value) {
        _notificationsEnabled.set(value);
    }
    
    public String verificationPin() {
        // Distinct from both the user pin and the advanced-menu pin. setVerificationData writes
        // it.
        return _verificationPin.get();
    }
    
    public void setVerificationPin(String value) {
        _verificationPin.set(value);
    }
    
    public void setCredentials(String phone, String userId) {
        // Phone and user id are written as two separate steps.
        _phoneNumber.set(phone);
        _userId.set(userId);
    }
    
    /**
     * Writes each value through its own setter in turn. alarmNumber goes to the alarm call number,
     * not the SMS number, and the SMS number, phone and user id are left untouched.
     */
    public void setVerificationData(Date verificationExpires, Date licenseExpires, String activityNumber, String voiceMemoNumber, String alarmNumber, boolean arc, String pin) {
        // Both dates are dereferenced. If verificationExpires is null, nothing is written. If only
        // licenseExpires is null, the verification expiry is already saved when the exception is
        // thrown and the later fields are not.
        setVerificationExpire(verificationExpires);
        setLicenseExpireDate(licenseExpires);
        setVoiceMemoNumber(voiceMemoNumber);
        setActivityNumber(activityNumber);
        setArc(arc);
        setVerificationPin(pin);
        setAlarmCallNumber(alarmNumber);
    }
    
    public void setActivityNumber(String value) {
        _activityNumber.set(value);
    }
    
    public String activityNumber() {
        // Also written by setVerificationData.
        return _activityNumber.get();
    }
    
    public void setArc(boolean value) {
        _arc.set(value);
    }
    
    public boolean isArc() {
        // Kept under the key ending in arc; setVerificationData sets it along with the other
        // verification fields.
        return _arc.get();
    }
    
    public String userPin() {
        // Starts from SettingsDefaults.Default_userPin and is written only by setUserPin.
        return _userPin.get();
    }
    
    public void setUserPin(String value) {
        _userPin.set(value);
    }
    
    public boolean mapVisibility() {
        return _mapVisibility.get();
    }
    
    public void setMapVisibility(boolean visibility) {
        _mapVisibility.set(visibility);
    }
    
    public String bluetoothDefaultDevice() {
        // Starts from SettingsDefaults.Default_BluetoothDevice until setBluetoothDefaultDevice
        // stores another value.
        return _bluetoothDefaultDevice.get();
    }
    
    public void setBluetoothDefaultDevice(String value) {
        _bluetoothDefaultDevice.set(value);
    }
    
//region Position Sender Settings

    private PersistentInt _loudspeakerDelay;
    private PersistentBoolean _loudspeakerEnabled, _vibrationEnabled, _notificationsEnabled;
    private PersistentBoolean _mapVisibility, _arc;
    private PersistentString _activityNumber;
    private PositionSenderSettings _positionSenderSettings;
    
    
    
    public PositionSenderSettings positionSenderSettings() {
        // Returns the object created in the constructor; callers change position-sender settings
        // on it directly.
        return _positionSenderSettings;
    }

//endregion

    //region Mandown Settings

    private MandownSettings _mandownSettings;

    public MandownSettings mandownSettings() {
        // Same single object for every call, created once in the constructor.
        return _mandownSettings;
    }

    //endregion Mandown settings

    //region SMS Fallback Allowed

    private PersistentBoolean _messageSmsFallbackAllowed;

    public boolean isSmsFallbackEnabled() {
        // Reads the holder kept under the messageSmsFallbackAllowed key; the method names say
        // Enabled while the key and default say Allowed.
        return _messageSmsFallbackAllowed.get();
    }

    public void setSmsFallbackEnabled(boolean enabled) {
        _messageSmsFallbackAllowed.set(enabled);
    }

    //endregion

    //region Notification for specific bluetooth device

    private PersistentBoolean _bluetoothLedStatus, _bluetoothSoundStatus;

    public void setBluetoothLedStatus(boolean value) {
        // Writes to the holder whose key names a notification status; bluetoothLedStatus() reads
        // the same holder.
        _bluetoothLedStatus.set(value);
    }

    public boolean bluetoothLedStatus() {
        return _bluetoothLedStatus.get();
    }

    public void setBluetoothSoundStatus(boolean value) {
        _bluetoothSoundStatus.set(value);
    }

    public boolean bluetootSoundStatus() {
        // Reads back what setBluetoothSoundStatus stored, starting from
        // SettingsDefaults.Default_bluetoothSoundStatus.
        return _bluetoothSoundStatus.get();
    }

    //endregion
}
