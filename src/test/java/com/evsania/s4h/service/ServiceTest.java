/*
 * Exercises EvsaniaService, its bound interface and the manifest receivers under Robolectric by
 * feeding them Android's own inputs: simulated GPS fixes, screen, battery, boot and Bluetooth
 * broadcasts, fired alarm PendingIntents and GATT callbacks. Results are read from the messages
 * the device API replacement received (URL-decoded and filtered by their ANDG24 type), from
 * started activities and services, and from toasts, notifications and SMS. setUp gives every test
 * reset singletons, a running replacement, a stored verification valid for one day, the needed
 * permissions and an enabled GPS provider. tearDown destroys each service built by startService
 * and stops the server. Sends complete asynchronously, so assertions poll with
 * TestSupport.waitFor.
 */
package com.evsania.s4h.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.evsania.s4h.TestSupport;
import com.evsania.s4h.activities.EvsaNiaActivity;
import com.evsania.s4h.activities.ExitActivity;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.utils.NotificationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import deviceapi.DeviceApiServer;

import static com.evsania.s4h.bluetooth.BluetoothConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.bluetooth.BluetoothGattCharacteristic.*;

/**
 * EvsaniaService and the system receivers driven by the
 * intents, broadcasts and alarms Android delivers, against the device API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Hardware address of the simulated Bluetooth button, saved as the default device in the
     * Bluetooth test.
     */
    private static final String BUTTON = "AA:BB:CC:DD:EE:01";
    /**
     * Destination that the timer-cancel SMS must be sent to when the HTTP send fails.
     */
    private static final String SMS_NUMBER = "+4500000009";

    private Application _app;
    private DeviceApiServer _server;
    /**
     * Every controller built through startService is destroyed in tearDown.
     */
    private final List<ServiceController<EvsaniaService>> _services = new ArrayList<>();
    /**
     * The shadow hands out each started intent once, so activities() and startedServices() append
     * what they drain here to keep the full history of the test.
     */
    private final List<String> _activities = new ArrayList<>();
    private final List<String> _startedServices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        _app = RuntimeEnvironment.getApplication();
        _server = TestSupport.startDeviceApi();
        // 86,400,000 ms is one day, so every test starts with a stored verification that has not
        // expired.
        TestSupport.storeVerification(_app, 86_400_000L);
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Without telephony an alarm is a message-only alarm: its ALARM message is what shows.
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf(_app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.gpsStatusAndSmsService();
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<EvsaniaService> service : _services) service.destroy();
        _server.stop();
        // Removes any behaviour-change delegate set during the test so the next test starts
        // without it.
        Compatibility.clearBehaviorChangeDelegate();
        TestSupport.resetSingletons();
    }

    @Test
    public void serviceStartGoesForegroundAndSendsFirstPosition() throws Exception {
        EvsaniaService service = startService().get();

        // Starting the service puts it in the foreground with the app-running notification and its
        // title and tap text.
        assertEquals(NotificationUtils.appRunningId(), shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("EvsaNia is protecting you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to open the app", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // No position is sent until a fix is simulated; the first fix gives one POSN that carries
        // the phone number.
        assertTrue(messages("POSN").isEmpty());
        fix();
        assertTrue(TestSupport.waitFor(() -> messages("POSN").size() == 1, 10));
        assertTrue(messages("POSN").get(0).contains("TEL=" + TestSupport.PHONE));
    }

    @Test
    public void trackingSendsAtEachAlarmElseOnlyRefreshesGps() throws Exception {
        SettingsManager sm = SettingsManager.instance(_app);
        // setClosestElement(15) picks the interval entry nearest 15 minutes; the alarm below must
        // fall 15 minutes ahead.
        sm.positionSenderSettings().setSend(true);
        sm.positionSenderSettings().trackingMinutesInterval().setClosestElement(15);
        startService();
        fix(); // the start's position and the tracking's first step
        assertTrue(TestSupport.waitFor(() -> messages("POSN").size() == 2, 10));
        assertTrue(TestSupport.waitFor(() -> alarms().peekNextScheduledAlarm() != null, 10));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The gap must be 15 × 60,000 = 900,000 ms from now, within one second, on the
        // elapsed-realtime wakeup clock.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(15 * 60_000L, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);
        // The fired alarm plus a fix give the third POSN, and a new alarm is scheduled.
        fireAlarm(alarm);
        fix();
        assertTrue(TestSupport.waitFor(() -> messages("POSN").size() == 3, 10));
        assertTrue(TestSupport.waitFor(() -> alarms().peekNextScheduledAlarm() != null, 10));

        // Tracking off (as the GPS options store it): the GPS is refreshed at each alarm, nothing sent.
        sm.positionSenderSettings().setSend(false);
        fix();
        TestSupport.idleFor(100);
        LocationManager lm = _app.getSystemService(LocationManager.class);
        // With sending off, the GPS listener is removed after the fix, so nothing listens between
        // alarms.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        alarm = alarms().getNextScheduledAlarm();
        // With sending off, the next alarm falls 30 × 60,000 = 1,800,000 ms ahead.
        assertEquals(30 * 60_000L, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);
        fireAlarm(alarm);
        // The fired alarm registers a GPS listener again to refresh the position, but the count
        // below must stay at three.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        fix();
        // A condition that is never true just waits out the timeout, giving a late send time to
        // arrive before the count is checked.
        TestSupport.waitFor(() -> false, 1);
        assertEquals(3, messages("POSN").size());
        assertNotNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void hotkeyPressesWithinTheWindowStartAnAlarm() throws Exception {
        SettingsManager sm = SettingsManager.instance(_app);
        int presses = sm.hotkeyPresses().get();
        // onBind returns the service's binder, which is cast to the interface used to stop the
        // alarm.
        EvsaniaServiceInterface api = (EvsaniaServiceInterface) startService().get().onBind(new Intent());

        sm.setHotkeyEnabled(false);
        screenSwitches(presses, 10);
        assertFalse(activities().contains(EvsaNiaActivity.class.getName()));

        sm.setHotkeyEnabled(true);
        TelephonyManager tm = _app.getSystemService(TelephonyManager.class);
        // An off-hook call suppresses the hotkey even with it enabled.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        screenSwitches(presses, 10);
        assertFalse(activities().contains(EvsaNiaActivity.class.getName()));

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The whole series spans 5100 ms spread over presses − 1 gaps, so at least two presses are
        // assumed.
        screenSwitches(presses, 5100 / (presses - 1)); // too slow: the window is 1.25 s a press
        assertFalse(activities().contains(EvsaNiaActivity.class.getName()));

        Thread.sleep(1250L * presses); // the slow presses leave the window: the last quick one fires
        screenSwitches(presses, 300);
        assertTrue(activities().contains(EvsaNiaActivity.class.getName()));
        fix();
        assertTrue(TestSupport.waitFor(() -> messages("ALARM").size() == 1, 10));

        // Once the alarm is stopped, a single further press is not a full set of presses.
        api.alarmStop();
        Thread.sleep(300);
        // activities() counts across the whole test, so one EvsaNiaActivity in total means the
        // single press started nothing.
        screenSwitches(1, 0);
        assertEquals(1, Collections.frequency(activities(), EvsaNiaActivity.class.getName()));
    }

    @Test
    public void bluetoothButtonClicksToastsAndReconnects() throws Exception {
        // BLE support, an enabled adapter and a saved default device must all be in place before
        // startService, which connects at start.
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        SettingsManager.instance(_app).setBluetoothDefaultDevice(BUTTON);
        BluetoothDevice device = adapter.getRemoteDevice(BUTTON);
        shadowOf(device).setName("Alarm button");
        startService(); // connects to the saved button

        // The first GATT created by the connect made at service start.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The services must be offered before the connection change so that the discovery the app
        // runs finds them.
        BluetoothGattCharacteristic keys = offerButtonServices(gatt);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        TestSupport.idleFor(10);
        // The toast names the device and its address.
        assertEquals("Bluetooth button connected: Alarm button (" + BUTTON + ")", ShadowToast.getTextOfLatestToast());

        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // A key down then KEY_UP gives an MPOS message after a fix; a key down then
        // KEY_PRESSED_LONG opens the main screen.
        press(callback, gatt, keys, KEY_UP);
        fix();
        assertTrue(TestSupport.waitFor(() -> messages("MPOS").size() == 1, 10));

        assertFalse(activities().contains(EvsaNiaActivity.class.getName()));
        press(callback, gatt, keys, KEY_PRESSED_LONG);
        assertTrue(activities().contains(EvsaNiaActivity.class.getName()));

        // Out of range: the disconnect toast, then a scan reconnects the saved button when it shows up.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        TestSupport.idleFor(10);
        assertEquals("Bluetooth button disconnected: Alarm button (" + BUTTON + ")", ShadowToast.getTextOfLatestToast());
        // A copy, since the callback it calls may change the shadow's set; exactly one scan must
        // be running after the disconnect.
        List<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, scans.size());
        // A scan result for the saved device makes the service open a second GATT connection.
        scans.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        TestSupport.idleFor(10);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());

        // Bluetooth comes on: the saved button is connected again.
        _app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        TestSupport.idleFor(10);
        // The state-on broadcast opens a third connection.
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void lowBatterySendsOneBatMessagePerDischarge() throws Exception {
        startService();
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING); // no position known yet
        fix();
        assertTrue(TestSupport.waitFor(() -> messages("POSN").size() == 1, 10));

        battery(15, BatteryManager.BATTERY_STATUS_CHARGING);
        battery(16, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(TestSupport.waitFor(() -> messages("BAT,").size() == 1, 10));
        // The message carries the level after the comma, so a prefix of BAT,15, picks out the one
        // sent at 15 %.
        assertTrue(messages("BAT,15,").get(0).contains("TEL=" + TestSupport.PHONE));

        // A further drop to 10 % in the same discharge sends nothing. Charging to 60 % ends that
        // discharge, and the next drop, at 12 %, sends the second BAT.
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery(60, BatteryManager.BATTERY_STATUS_CHARGING);
        battery(12, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(TestSupport.waitFor(() -> messages("BAT,").size() == 2, 10));
        // Waits out the full timeout so that an extra late BAT would be caught by the count.
        TestSupport.waitFor(() -> false, 1);
        assertEquals(2, messages("BAT,").size());
        assertEquals(1, messages("BAT,12,").size());
    }

    @Test
    public void delayedAlarmStartsAndCancelsWithSmsWhenHttpFails() throws Exception {
        SettingsManager.instance(_app).setAlarmSmsNumber(SMS_NUMBER);
        // Telephony is turned on here so the SMS path can be used when the HTTP send fails.
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        EvsaniaServiceInterface api = (EvsaniaServiceInterface) startService().get().onBind(new Intent());
        EvsaniaServiceInterface.DelayedAlarm delayed = api.delayedAlarm();

        // Disabling before any fix sends nothing and shows the no-position toast.
        delayed.disable(); // no position yet
        assertEquals("No position available: the timer alarm message was not sent.", ShadowToast.getTextOfLatestToast());

        delayed.enable();
        fix();
        assertTrue(TestSupport.waitFor(() -> messages("TimerStart").size() == 1, 10));
        assertTrue(TestSupport.waitFor(() -> "Timer alarm started".equals(ShadowToast.getTextOfLatestToast()), 5));

        delayed.disable();
        assertTrue(TestSupport.waitFor(() -> messages("TimerCancel").size() == 1, 10));

        SmsManager sms = SmsManager.getDefault();
        shadowOf(sms).clearLastSentTextMessageParams();
        // Moving the proxy port to a closed port makes the HTTP cancel fail, and the cancel then
        // goes by SMS to SMS_NUMBER.
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        delayed.disable();
        assertTrue(TestSupport.waitFor(() -> shadowOf(sms).getLastSentTextMessageParams() != null, 10));
        assertEquals(SMS_NUMBER, shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(shadowOf(sms).getLastSentTextMessageParams().getText().startsWith("ANDG24TimerCancel,"));
        TestSupport.idleFor(10);
        // The toast reports the cancel even though it went by SMS.
        assertEquals("Timer alarm cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundBroadcastShowsAlarmNotificationAndVerificationFailureExits() throws Exception {
        EvsaniaServiceInterface api = (EvsaniaServiceInterface) startService().get().onBind(new Intent());
        NotificationManager nm = _app.getSystemService(NotificationManager.class);

        // Notification 100 is the alarm notification and 102 the attention notification used for
        // verification failures.
        assertNull(shadowOf(nm).getNotification(100));
        api.alarmStart();
        TestSupport.idleFor(10);
        Notification alarm = shadowOf(nm).getNotification(100);
        assertNotNull(alarm);
        assertEquals("Alarm", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        api.alarmStop();

        // The stored verification expires: the next verified request asks verify.ashx, which refuses.
        TestSupport.storeVerification(_app, -1000L);
        fix();
        assertTrue(TestSupport.waitFor(() -> shadowOf(nm).getNotification(102) != null, 10));
        assertTrue(requests("verify.ashx").size() >= 1);
        // The refused verification blocks the position: no POSN arrives.
        assertTrue(messages("POSN").isEmpty());
        // A refused verification ends a manual send too, so it is no longer shown as in progress.
        api.sendPosition();
        fix();
        assertTrue(TestSupport.waitFor(() -> requests("verify.ashx").size() == 2, 10));
        assertTrue(TestSupport.waitFor(() -> !api.positionSending().isManualSendInProgress(), 5));
        assertEquals("Attention", shadowOf(nm).getNotification(102).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The refusal also starts ExitActivity.
        assertTrue(activities().contains(ExitActivity.class.getName()));
    }

    @Test
    public void remoteIntentsStartAlarmPositionAndVerification() throws Exception {
        ServiceController<EvsaniaService> service = startService();
        fix();
        assertTrue(TestSupport.waitFor(() -> messages("POSN").size() == 1, 10));

        // Each start command uses a new start id (2, 3, 4) after the 1 used by startService.
        remote(service, EvsaniaService.ACTION_REMOTE_SEND_POSITION, 2);
        fix();
        assertTrue(TestSupport.waitFor(() -> messages("POSN").size() == 2, 10));

        assertFalse(activities().contains(EvsaNiaActivity.class.getName()));
        remote(service, EvsaniaService.ACTION_REMOTE_ALARM, 3);
        assertTrue(activities().contains(EvsaNiaActivity.class.getName()));
        fix();
        assertTrue(TestSupport.waitFor(() -> messages("ALARM").size() == 1, 10));

        // No verify request has been made until the remote verification action asks for one.
        assertTrue(requests("verify.ashx").isEmpty());
        remote(service, EvsaniaService.ACTION_REMOTE_VERIFICATION, 4);
        assertTrue(TestSupport.waitFor(() -> requests("verify.ashx").size() == 1, 10));
        assertTrue(requests("verify.ashx").get(0).contains("userId=" + TestSupport.USER_ID));
        // The replacement refuses it: with no screen in front, the notification shows the failure's own message.
        NotificationManager nm = _app.getSystemService(NotificationManager.class);
        assertTrue(TestSupport.waitFor(() -> shadowOf(nm).getNotification(102) != null, 10));
        assertEquals("Licence verification failed. The app will close.", shadowOf(nm).getNotification(102)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void bootStartsAutostartVerificationThenServiceOrExit() throws Exception {
        SettingsManager sm = SettingsManager.instance(_app);
        // With autostart off, the boot broadcast starts no service; boot() is not used here
        // because it asserts that AutostartService started.
        sm.setAutostartEnabled(false);
        _app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idleFor(10);
        assertTrue(startedServices().isEmpty());

        // The replacement refuses every verification: an unexpired stored one still lets the service start.
        sm.setAutostartEnabled(true);
        boot();
        // The refused verification still leads to EvsaniaService starting while the stored one is
        // unexpired.
        assertTrue(TestSupport.waitFor(() -> startedServices().contains(EvsaniaService.class.getName()), 10));
        assertEquals(1, requests("verify.ashx").size());
        assertFalse(activities().contains(ExitActivity.class.getName()));

        TestSupport.storeVerification(_app, -1000L);
        boot();
        assertTrue(TestSupport.waitFor(() -> activities().contains(ExitActivity.class.getName()), 10));
        assertEquals(2, requests("verify.ashx").size());
        NotificationManager nm = _app.getSystemService(NotificationManager.class);
        assertEquals("Licence verification failed. The app will close.", shadowOf(nm).getNotification(102)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // EvsaniaService was started only once across both boots, since the expired verification
        // ended in the exit.
        assertEquals(1, Collections.frequency(startedServices(), EvsaniaService.class.getName()));
    }

    @Test
    public void uncaughtExceptionWritesCrashReportThenPreviousHandlerRuns() throws Exception {
        // EvsaNiaApplication's static block installed the crash log before any test could run, over
        // no handler: the one before it is then the JVM's own report on System.err.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        // An autoflushing stream captures what the previous handler prints, and finally restores
        // System.err even if the handler throws.
        System.setErr(new PrintStream(err, true));
        try {
            // The handler is called directly, with a thread that never ran, so nothing else
            // reaches it.
            handler.uncaughtException(new Thread("worker-9"), new IllegalStateException("boom"));
        } finally {
            System.setErr(oldErr);
        }
        File[] reports = new File(Environment.getExternalStorageDirectory(), "EvsaNia").listFiles();
        assertEquals(1, reports.length);
        // Exactly one report, named crash- followed by digit groups of 8, 6 and 3 and .txt, in the
        // EvsaNia folder of external storage.
        assertTrue(reports[0].getName().matches("crash-\\d{8}-\\d{6}-\\d{3}\\.txt"));
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("Thread: worker-9"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
        // The previous handler ran after the report was written and printed the standard
        // uncaught-exception line.
        assertTrue(err.toString(), err.toString().startsWith("Exception in thread \"worker-9\" java.lang.IllegalStateException: boom"));
    }

    private ServiceController<EvsaniaService> startService() {
        ServiceController<EvsaniaService> service = Robolectric
                .buildService(EvsaniaService.class, new Intent(_app, EvsaniaService.class)).create().startCommand(0, 1);
        _services.add(service);
        TestSupport.idleFor(10);
        return service;
    }

    private void remote(ServiceController<EvsaniaService> service, String action, int startId) {
        // withIntent swaps in the action's intent for this one start on the same service instance.
        service.withIntent(new Intent(_app, EvsaniaService.class).setAction(action)).startCommand(0, startId);
        TestSupport.idleFor(10);
    }

    /** BOOT_COMPLETED to the manifest receiver; the AutostartService it starts is then created. */
    private void boot() {
        _app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idleFor(10);
        List<String> services = startedServices();
        // Robolectric records started services without running them, so the test checks that the
        // last one is AutostartService and creates it, which runs its verification.
        assertEquals(AutostartService.class.getName(), services.get(services.size() - 1));
        Robolectric.buildService(AutostartService.class, new Intent(_app, AutostartService.class)).create();
    }

    private void fix() {
        // A fixed position with 10 m accuracy stamped now; simulateLocation hands it to the
        // registered listeners.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.676098);
        location.setLongitude(12.568337);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(_app.getSystemService(LocationManager.class)).simulateLocation(location);
        TestSupport.idleFor(10);
    }

    /** The detector reads the wall clock, which only passes for real. */
    private void screenSwitches(int count, long spacingMs) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            if (i > 0) Thread.sleep(spacingMs);
            // Screen off and on alternate, each switch counting as one press; idling right after
            // each one lets the receiver see the real time of the switch.
            _app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            TestSupport.idleFor(0);
        }
        TestSupport.idleFor(10);
    }

    private void battery(int level, int status) {
        // Scale 100 makes the level a percentage; a sticky broadcast also reaches receivers
        // registered later.
        _app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        TestSupport.idleFor(10);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(_app.getSystemService(AlarmManager.class));
    }

    /** What the alarm manager does when the alarm is due: it sends the PendingIntent's broadcast. */
    private void fireAlarm(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Only broadcast PendingIntents are handled; the saved intent is sent as the alarm manager
        // would send it.
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        _app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        TestSupport.idleFor(10);
    }

    private static int closedPort() throws Exception {
        // Binds any free port and closes it at once, so nothing listens on the port returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The button's GATT profile as the device offers it; returns the key press characteristic. */
    private static BluetoothGattCharacteristic offerButtonServices(BluetoothGatt gatt) {
        // The key characteristic notifies and carries a client configuration descriptor.
        // allowCharacteristicNotification lets the app's enable request succeed on the shadow.
        BluetoothGattCharacteristic keys = characteristic(DETECTION_NOTIFY_CHARACTERISTIC, PROPERTY_NOTIFY, null);
        keys.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service(VSN_SIMPLE_SERVICE,
                characteristic(APP_VERIFICATION_CHARACTERISTIC, PROPERTY_WRITE, null),
                characteristic(STEALH_MODE_CHARACTERISTIC, PROPERTY_WRITE, null),
                characteristic(KEY_PRESS_DETECTION_CONFIG_CHARACTERISTIC, PROPERTY_WRITE, null), keys));
        shadowOf(gatt).addDiscoverableService(service(BATTERY_SERVICE,
                characteristic(BATTERY_LEVEL_CHARACTERISTIC, PROPERTY_READ, new byte[]{80})));
        shadowOf(gatt).addDiscoverableService(service(SERVICE_GENERIC_ACCESS,
                characteristic(DEVICE_NAME_CHARACTERISTIC, PROPERTY_READ, "Alarm button".getBytes(StandardCharsets.UTF_8))));
        shadowOf(gatt).addDiscoverableService(service(IMMEDIATE_ALERT_SERVICE,
                characteristic(URGEN_ALERT_CHARACTERISTIC, PROPERTY_WRITE, null)));
        shadowOf(gatt).allowCharacteristicNotification(keys);
        return keys;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) service.addCharacteristic(c);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        // Every characteristic is readable and writable, and a value is set only when given.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, PERMISSION_READ | PERMISSION_WRITE);
        if (value != null) c.setValue(value);
        return c;
    }

    /** The button notifies a key down, then the given release value. */
    private static void press(BluetoothGattCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic keys,
                              byte[] release) {
        // Each value is set on the characteristic and also passed to the callback, so code that
        // reads either form sees it.
        for (byte[] value : new byte[][]{KEY_DOWN, release}) {
            keys.setValue(value);
            callback.onCharacteristicChanged(gatt, keys, value);
        }
        TestSupport.idleFor(10);
    }

    /** Class names (or actions) of all activities started so far in the test, in order. */
    private List<String> activities() {
        Intent intent;
        // An intent with no component is recorded by its action, and a missing action is recorded
        // as "null".
        while ((intent = shadowOf(_app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            _activities.add(component == null ? String.valueOf(intent.getAction()) : component.getClassName());
        }
        return _activities;
    }

    /** Class names of all services started so far in the test, in order. */
    private List<String> startedServices() {
        Intent intent;
        while ((intent = shadowOf(_app).getNextStartedService()) != null) {
            // Assumes every started service intent names a component.
            _startedServices.add(intent.getComponent().getClassName());
        }
        return _startedServices;
    }

    /** Requests received by the device API replacement containing the text, URL-decoded. */
    private List<String> requests(String containing) {
        // Decoding first lets callers match plain text such as "verify.ashx" or "userId=" in the
        // path or the query.
        return _server.requests().stream().map(r -> URLDecoder.decode(r, StandardCharsets.UTF_8))
                .filter(r -> r.contains(containing)).collect(Collectors.toList());
    }

    /** Received messages of the type (ALARM, POSN, BAT, ...), URL-decoded. */
    private List<String> messages(String type) {
        // Including a trailing comma in the type, as in "BAT," or "BAT,15,", narrows the match to
        // that message and level.
        return requests("MSG=ANDG24" + type);
    }
}
