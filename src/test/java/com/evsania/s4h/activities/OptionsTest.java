/*
 * Robolectric tests that drive the options screens through the same OptionsActivity launches the
 * app uses, then check what follows in started intents, views, dialogs, toasts and the
 * SettingsManager store. A test opens its first screen with open, which starts OptionsActivity
 * with a controller. Each later screen is picked up with next, which builds an activity from the
 * last started intent, so intents must be consumed in the order they were started. setUp resets
 * shared singletons and starts a local device API server, so every test begins with fresh settings
 * and an empty request log. tearDown stops that server and destroys any service a test created,
 * and Bluetooth is simulated with shadow adapters and GATT objects filled by offerButtonProfile.
 */
package com.evsania.s4h.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.evsania.s4h.R;
import com.evsania.s4h.TestSupport;
import com.evsania.s4h.bluetooth.BluetoothConstants;
import com.evsania.s4h.bluetooth.scanners.BluetoothScannerWithTimeout;
import com.evsania.s4h.dispatch.PositionSenderSettings;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.EvsaniaService;
import com.evsania.s4h.views.AboutScreen;
import com.evsania.s4h.views.SupportScreen;
import com.evsania.s4h.views.options.advanced.OptionsScreenAdvanced;
import com.evsania.s4h.views.options.bluetooth.BluetoothScreen;
import com.evsania.s4h.views.options.pin.OptionsPinScreen;
import com.evsania.s4h.views.options.root.OptionsRootScreen;
import com.evsania.s4h.views.options.userpin.UserPinScreen;
import com.welrotec.mdtlib.views.interfaces.ViewController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import deviceapi.DeviceApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The options screens, opened as the main screen's options button opens them. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private Application _app;
    private SettingsManager _sm;
    /**
     * Local device API server that answers the app's HTTP requests and records them; the user PIN
     * test reads issued codes and logged paths from it.
     */
    private DeviceApiServer _server;
    /**
     * Only the Bluetooth test creates a service, so this stays null elsewhere and tearDown skips
     * it.
     */
    private ServiceController<EvsaniaService> _service;

    @Before
    public void setUp() throws Exception {
        // Runs before SettingsManager.instance below, so the instance read here is created for
        // this test's application and not left over from an earlier test.
        TestSupport.resetSingletons();
        // Spinners report a selection as Android does: once it changes, after layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        _app = RuntimeEnvironment.getApplication();
        _server = TestSupport.startDeviceApi();
        // 24 * 3600_000L is 86,400,000 milliseconds, one day.
        TestSupport.storeVerification(_app, 24 * 3600_000L);
        _sm = SettingsManager.instance(_app);
    }

    @After
    public void tearDown() {
        // Destroys the service before the server stops, and only when a test built one.
        if (_service != null) _service.destroy();
        // The property is set for the whole JVM, so it is cleared here to keep it from carrying
        // into later test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        _server.stop();
    }


    @Test
    public void rootListOpensEachItemAndExitsAfterConfirmation() throws Exception {
        // With telephony reported, the root list includes "Voice memo"; the end of this test turns
        // the feature off and checks that the item is gone.
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Activity root = open(new OptionsRootScreen<>());
        assertEquals(Arrays.asList("Bluetooth button", "Voice memo", "User PIN", "Advanced settings", "About",
                "Support", "Exit"), items(root));

        // Voice memo starts a phone call directly instead of another options screen, so its intent
        // is checked for ACTION_CALL and the stored number.
        click(root, "Voice memo");
        Intent call = shadowOf(_app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(_sm.voiceMemoNumber(), call.getData().getSchemeSpecificPart());

        click(root, "Bluetooth button");
        assertTrue(controllerOf(shadowOf(_app).getNextStartedActivity()) instanceof BluetoothScreen);
        click(root, "User PIN");
        assertTrue(controllerOf(shadowOf(_app).getNextStartedActivity()) instanceof OptionsPinScreen);
        // Advanced settings and User PIN both open a PIN screen first; which screen follows once
        // the code is accepted is checked in the next test.
        click(root, "Advanced settings");
        assertTrue(controllerOf(shadowOf(_app).getNextStartedActivity()) instanceof OptionsPinScreen);
        click(root, "About");
        assertTrue(controllerOf(shadowOf(_app).getNextStartedActivity()) instanceof AboutScreen);
        click(root, "Support");
        assertTrue(controllerOf(shadowOf(_app).getNextStartedActivity()) instanceof SupportScreen);

        // Exit only shows a confirmation, so no activity has been started yet.
        click(root, "Exit");
        assertNull(shadowOf(_app).getNextStartedActivity());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(_app.getString(R.string.option_exit_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the posted work after the positive button time to run before ExitActivity's intent
        // is read.
        TestSupport.idleFor(10);
        assertEquals(ExitActivity.class.getName(),
                shadowOf(_app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertFalse(items(open(new OptionsRootScreen<>())).contains("Voice memo"));
    }


    @Test
    public void pinScreenRefusesWrongPinAndOpensItsOwnScreen() throws Exception {
        // Two different codes, so the test can show that each PIN screen accepts only its own code
        // and rejects the other one.
        _sm.setPinAdvancedMenu("*#01*");
        _sm.setUserPin("*#99*");
        Activity root = open(new OptionsRootScreen<>());

        click(root, "Advanced settings");
        Activity pin = next();
        // The user PIN entered on the advanced screen counts as wrong: a toast appears, the field
        // is cleared and nothing is started.
        enterPin(pin, "*#99*");
        assertEquals(_app.getString(R.string.pin_code_wrong_code), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) pin.findViewById(R.id.pin_edit)).getText().toString());
        assertNull(shadowOf(_app).getNextStartedActivity());
        enterPin(pin, "*#01*");
        assertTrue(controllerOf(shadowOf(_app).getNextStartedActivity()) instanceof OptionsScreenAdvanced);
        // Once the right code is accepted, the PIN activity finishes itself, so pressing back does
        // not return to it.
        assertTrue(pin.isFinishing());

        click(root, "User PIN");
        pin = next();
        enterPin(pin, "*#01*");
        assertNull(shadowOf(_app).getNextStartedActivity());
        // The same check the other way round: the advanced code is refused here and only the user
        // PIN opens UserPinScreen.
        enterPin(pin, "*#99*");
        assertTrue(controllerOf(shadowOf(_app).getNextStartedActivity()) instanceof UserPinScreen);
    }


    @Test
    public void userPinIsRequestedAndShownOrTheErrorDialogShows() throws Exception {
        // Requests a verification code from the local server through the port in the
        // http.proxyPort system property, the same way the app's verification flow asks for one.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("http.proxyPort")
                + "/requestcode.ashx?tel=%2B" + TestSupport.PHONE + "&userid=" + TestSupport.USER_ID)
                .openConnection();
        assertEquals(200, c.getResponseCode());
        // Reads back the code the server issued for this phone and user, so the screen below can
        // send a code the server will accept.
        String code = _server.issuedCode("+" + TestSupport.PHONE, TestSupport.USER_ID).get();
        _sm.saveCodePhoneVerifiedWith(code);

        TextView pin = open(new UserPinScreen<>()).findViewById(R.id.pin_code);
        // The PIN is fetched in the background, so the test waits up to 10 units for a four-digit
        // value instead of reading the view at once.
        assertTrue(TestSupport.waitFor(() -> pin.getText().toString().matches("\\d{4}"), 10));
        // Confirms the screen sent the stored code along with the user id in its request.
        assertTrue(_server.requests().contains("/requestpin.ashx?userId=" + TestSupport.USER_ID + "&code=" + code));

        // Stores a code the server did not issue, so a second screen runs the failure path.
        _sm.saveCodePhoneVerifiedWith("000000");
        TextView failed = open(new UserPinScreen<>()).findViewById(R.id.pin_code);
        assertTrue(TestSupport.waitFor(() -> failed.getText().toString().equals(_app.getString(R.string.failed_to_get_pin)), 10));
        // On failure the PIN view shows the failed_to_get_pin text, and a dialog shows the
        // server's error message word for word.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        assertEquals("no such code was sent to this user", shadowOf(error).getMessage().toString());
    }


    @Test
    public void advancedScreensShowAndStoreTheirSettings() throws Exception {
        // Every value stored here differs from what the test later sets through the UI, so each
        // assertion proves both that the screen read the stored value and that it wrote the new
        // one.
        _sm.setHotkeyEnabled(true);
        _sm.hotkeyPresses().set(5);
        _sm.mandownSettings().mandownSensitivity().set(20);
        _sm.mandownSettings().setNonMovementTime(10);
        _sm.mandownSettings().setNonMovementEnabled(true);
        _sm.setMapVisibility(false);
        _sm.setNotificationsEnabled(true);
        _sm.setLoudspeakerEnabled(false);
        _sm.setVibrationEnabled(true);
        _sm.setAutostartEnabled(false);
        PositionSenderSettings gps = _sm.positionSenderSettings();
        gps.setSend(true);
        gps.trackingMinutesInterval().setClosestElement(30);
        Activity advanced = open(new OptionsScreenAdvanced<>());

        click(advanced, "Power button alarm");
        Activity hotkey = next();
        Switch hotkeyOn = hotkey.findViewById(R.id.hotkey_enabled_switcher);
        SeekBar presses = hotkey.findViewById(R.id.hotkey_presses_count);
        assertTrue(hotkeyOn.isChecked());
        // Five stored presses show as progress 1, and moving the bar to 6 stores 10 presses; both
        // pairs fit an offset of four between progress and count.
        assertEquals(1, presses.getProgress());
        hotkeyOn.performClick();
        assertFalse(_sm.hotkeyEnabled());
        // The bar is moved through userSets and not setProgress, so the screen's listener treats
        // it as a user change and saves it.
        userSets(presses, 6);
        assertEquals(10, _sm.hotkeyPresses().get());

        click(advanced, "Man down");
        Activity mandown = next();
        SeekBar sensitivity = mandown.findViewById(R.id.mandown_sensitivity_level_bar);
        SeekBar time = mandown.findViewById(R.id.mandown_nonmovement_time_bar);
        // The sensitivity bar shows the stored percentage directly and its label adds "%"; the
        // time bar and its label show the stored value unchanged.
        assertEquals(20, sensitivity.getProgress());
        assertEquals("20%", text(mandown, R.id.mandown_sensitivity_level));
        assertEquals(10, time.getProgress());
        assertEquals("10", text(mandown, R.id.mandown_nonmovement_time));
        userSets(sensitivity, 75);
        userSets(time, 42);
        assertEquals("42", text(mandown, R.id.mandown_nonmovement_time));
        assertEquals(75, _sm.mandownSettings().mandownSensitivity().get());
        assertEquals(42, _sm.mandownSettings().nonMovementTime());
        // Moving the time bar leaves the non-movement enabled flag as it was stored.
        assertTrue(_sm.mandownSettings().nonMovementEnabled());

        // Each toggle call opens the item's screen, checks that its switch shows the value stored
        // above, flips it, and then the store must hold the opposite value.
        toggle(advanced, "Map", R.id.map_visibility_status, false);
        assertTrue(_sm.mapVisibility());
        toggle(advanced, "Notifications", R.id.notifications_status, true);
        assertFalse(_sm.notificationsEnabled());
        toggle(advanced, "Loudspeaker", R.id.loudspeaker_status, false);
        assertTrue(_sm.loudspeakerEnabled());
        toggle(advanced, "Vibration", R.id.vibration_switch, true);
        assertFalse(_sm.vibrationEnabled());
        toggle(advanced, "Autostart", R.id.autostart_switch, false);
        assertTrue(_sm.isAutostartEnabled());

        // Counts the events the GPS settings publish, so the test can show that each change from
        // the screen publishes exactly one.
        AtomicInteger changes = new AtomicInteger();
        gps.onPositionSenderSettingsChanged().subscribe(changes::incrementAndGet);
        click(advanced, "GPS tracking");
        Activity gpsScreen = next();
        Spinner interval = gpsScreen.findViewById(R.id.gps_log_interval_spinner);
        assertTrue(((Switch) gpsScreen.findViewById(R.id.gps_tracking_status_switcher)).isChecked());
        // The interval spinner lists four choices and preselects "30 min", the value
        // setClosestElement(30) stored.
        assertEquals(Arrays.asList("15 min", "30 min", "45 min", "60 min"), entries(interval));
        assertEquals("30 min", interval.getSelectedItem());
        // A touch on the spinner comes before the selection, as it would when a user picks an
        // item.
        interval.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        interval.setSelection(3);
        // With real spinner selection enabled, the listener fires only after layout, so the test
        // idles before reading the stored interval.
        TestSupport.idleFor(100);
        assertEquals(60, (int) gps.trackingMinutesInterval().value());
        assertEquals(1, changes.get());
        // Turning sending off publishes a second change and shrinks the spinner to the single
        // current value, which is then disabled.
        gpsScreen.findViewById(R.id.gps_tracking_status_switcher).performClick();
        assertFalse(gps.isSending());
        assertEquals(2, changes.get());
        assertEquals(Arrays.asList("30 min"), entries(interval));
        assertFalse(interval.isEnabled());
    }


    @Test
    public void bluetoothScanConnectModeBatteryAndRefresh() throws Exception {
        // Grants the permissions and LE feature that the Bluetooth screen needs before it starts a
        // scan.
        shadowOf(_app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        _sm.setBluetoothDefaultDevice("");
        _sm.setBluetoothLedStatus(true);
        _sm.setBluetoothSoundStatus(true);
        // Creates the real service and registers its binder, so when an options screen binds to
        // EvsaniaService it gets this instance.
        _service = Robolectric.buildService(EvsaniaService.class).create();
        shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, EvsaniaService.class),
                _service.get().onBind(new Intent(_app, EvsaniaService.class)));

        Activity root = open(new OptionsRootScreen<>());
        click(root, "Bluetooth button");
        Activity bt = next();
        TestSupport.idleFor(10);
        String address = "AA:BB:CC:DD:EE:01";
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Button A");
        // Every GATT connection to this device goes through offerButtonProfile, which fills in the
        // services the app looks for.
        shadowOf(device).setGattConnectionInterceptor(OptionsTest::offerButtonProfile);
        // The screen should have started exactly one LE scan; the test feeds a result to that
        // scan's callback itself.
        List<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, scans.size());
        scans.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0L));
        TestSupport.idleFor(100);
        Spinner devices = bt.findViewById(R.id.bluetooth_discovered_devices);
        // The device list always begins with "None"; each found device is shown as its name
        // followed by its address in brackets.
        assertEquals(Arrays.asList("None", "Button A (" + address + ")"), entries(devices));

        // Choosing the device makes the screen open one GATT connection, and notifyConnection then
        // completes it so the set-up steps run.
        devices.setSelection(1);
        TestSupport.idleFor(100);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertEquals(1, gatts.size());
        shadowOf(gatts.get(0)).notifyConnection(address);
        TestSupport.idleFor(100);
        assertEquals(View.VISIBLE, bt.findViewById(R.id.device_description).getVisibility());
        // The 87 comes from the battery level value that offerButtonProfile stores.
        assertEquals("Battery: 87%", text(bt, R.id.battery_level));
        assertEquals("Button A (" + address + ")", devices.getSelectedItem().toString());
        Spinner modes = bt.findViewById(R.id.bluetooth_button_modes);
        assertEquals(_app.getString(R.string.bluetooth_mode_normal), modes.getSelectedItem().toString());
        // After connecting, no scan is left running.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // Showing the device's mode writes nothing back to it: the last write is the set-up's own.
        assertArrayEquals(BluetoothConstants.ENABLE_NOTIFICATION_VALUE, shadowOf(gatts.get(0)).getLatestWrittenBytes());

        // Picking mode index 3 writes the single byte 3 to the device and also clears both stored
        // LED and sound settings.
        modes.setSelection(3);
        TestSupport.idleFor(100);
        assertArrayEquals(new byte[]{3}, shadowOf(gatts.get(0)).getLatestWrittenBytes());
        assertFalse(_sm.bluetoothLedStatus());
        assertFalse(_sm.bluetootSoundStatus());

        // Refresh starts one new scan; the wait after it checks that the earlier scan's stop timer
        // does not end it.
        bt.findViewById(R.id.bluetooth_refresh).performClick();
        TestSupport.idleFor(10);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        // The first scan's timed stop, due now, does not end the refreshed scan early.
        TestSupport.idleFor(BluetoothScannerWithTimeout.SCAN_INTERVAL - 100);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    /** The alarm button's GATT profile as the app expects it, with name and battery to read. */
    private static void offerButtonProfile(BluetoothGatt gatt) {
        // Property flags passed to characteristic, which also grants read and write permission to
        // each one.
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        BluetoothGattService button = service(BluetoothConstants.VSN_SIMPLE_SERVICE,
                characteristic(BluetoothConstants.STEALH_MODE_CHARACTERISTIC, write, null),
                characteristic(BluetoothConstants.KEY_PRESS_DETECTION_CONFIG_CHARACTERISTIC, write, null),
                characteristic(BluetoothConstants.APP_VERIFICATION_CHARACTERISTIC, write, null));
        BluetoothGattCharacteristic notify = characteristic(BluetoothConstants.DETECTION_NOTIFY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        // The notify characteristic carries the client configuration descriptor, so the app's
        // write of ENABLE_NOTIFICATION_VALUE during set-up has a target.
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothConstants.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        button.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(button);
        // Notifications must be allowed on the shadow GATT as well, or enabling them on this
        // characteristic would not succeed.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Battery and device name have read values; the Bluetooth test reads the battery back as
        // "Battery: 87%".
        shadowOf(gatt).addDiscoverableService(service(BluetoothConstants.BATTERY_SERVICE,
                characteristic(BluetoothConstants.BATTERY_LEVEL_CHARACTERISTIC, read, new byte[]{87})));
        shadowOf(gatt).addDiscoverableService(service(BluetoothConstants.SERVICE_GENERIC_ACCESS,
                characteristic(BluetoothConstants.DEVICE_NAME_CHARACTERISTIC, read, "Button A".getBytes())));
        shadowOf(gatt).addDiscoverableService(service(BluetoothConstants.IMMEDIATE_ALERT_SERVICE,
                characteristic(BluetoothConstants.URGEN_ALERT_CHARACTERISTIC, write, null)));
    }

    /**
     * Builds a primary service holding the given characteristics in order; with none given, the
     * service is empty.
     */
    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) service.addCharacteristic(c);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // A null value leaves the characteristic without a value, which is what the write-only and
        // notify characteristics need.
        if (value != null) c.setValue(value);
        return c;
    }


    @Test
    public void aboutLinksAndSupportPage() throws Exception {
        Activity root = open(new OptionsRootScreen<>());
        click(root, "About");
        Activity about = next();
        // The About page's WebView is the first child of web_view_frame, and its content is loaded
        // with loadDataWithBaseURL, so the shadow keeps the last HTML given.
        WebView web = (WebView) ((ViewGroup) about.findViewById(R.id.web_view_frame)).getChildAt(0);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<title>About</title>"));
        // The placeholder token must be replaced before the page is loaded.
        assertFalse(page.contains("__BRAND_NAME_NO_SPACE__"));

        // Links with the internal: scheme are handled by the screen and return true; tac opens a
        // further options screen with the terms page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "internal:tac"));
        Activity terms = next();
        // Unlike the About screen, the terms screen's WebView is the first child of the activity's
        // content view.
        assertTrue(shadowOf((WebView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0))
                .getLastLoadDataWithBaseURL().data.contains("<title>Terms of use</title>"));
        // The privacy policy opens in an external viewer through ACTION_VIEW with the configured
        // URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "internal:privacy_policy"));
        Intent browser = shadowOf(_app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(_app.getString(R.string.external_privacy_policy_url), browser.getDataString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "internal:email_customer_support"));
        Intent mail = shadowOf(_app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(_app.getString(R.string.customer_support_email), mail.getData().getSchemeSpecificPart());
        // An ordinary https link is not overridden, so the WebView loads it itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/"));

        click(root, "Support");
        Activity support = next();
        // The Support page is HTML built with the support e-mail address from resources.
        WebView supportWeb = (WebView) ((ViewGroup) support.findViewById(R.id.web_view_frame)).getChildAt(0);
        assertTrue(shadowOf(supportWeb).getLastLoadDataWithBaseURL().data
                .contains("E-mail: " + _app.getString(R.string.customer_support_email)));
    }

    // ---- helpers ----

    /** Starts OptionsActivity with the controller as the app's navigation does and shows it. */
    private Activity open(ViewController<? super OptionsActivity.OptionsActivityContext> controller) {
        // Returns the activity only after next has consumed the intent this call started.
        OptionsActivity.startWithController(_app, controller);
        return next();
    }

    /** Shows the options screen that was started last. */
    private Activity next() {
        // Fails if no activity was started or it was not OptionsActivity; other intents must be
        // read with getNextStartedActivity instead.
        Intent intent = shadowOf(_app).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, and the short idle lets its
        // posted work run.
        Activity activity = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        TestSupport.idleFor(10);
        return activity;
    }

    /** The screen controller an options intent carries (its one extra). */
    private static Object controllerOf(Intent intent) {
        Bundle extras = intent.getExtras();
        // Takes the first key, which relies on the intent carrying exactly one extra; with no
        // extras this throws.
        return extras.get(extras.keySet().iterator().next());
    }

    /**
     * Returns the titles of the rows in screen order; rows without a primary text view are
     * skipped.
     */
    private static List<String> items(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            TextView primary = row.findViewById(R.id.primary);
            if (primary != null) titles.add(primary.getText().toString());
        }
        return titles;
    }

    /**
     * Clicks the first row whose primary text matches exactly and idles so the click's work runs;
     * a missing title fails the test.
     */
    private static void click(Activity activity, String title) {
        for (View row : rows(activity)) {
            TextView primary = row.findViewById(R.id.primary);
            if (primary != null && primary.getText().toString().equals(title)) {
                row.performClick();
                TestSupport.idleFor(10);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /**
     * Only the direct children of options_items_frame count as rows; views nested deeper are not
     * searched.
     */
    private static List<View> rows(Activity activity) {
        ViewGroup frame = activity.findViewById(R.id.options_items_frame);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) rows.add(frame.getChildAt(i));
        return rows;
    }

    /**
     * Enters the whole code at once and presses done, then idles so a toast or a started screen
     * can be checked.
     */
    private static void enterPin(Activity pin, String code) {
        ((EditText) pin.findViewById(R.id.pin_edit)).setText(code);
        pin.findViewById(R.id.done).performClick();
        TestSupport.idleFor(10);
    }

    /** Opens an on/off screen, checks it shows the stored state, and flips its switch. */
    private void toggle(Activity advanced, String item, int switchId, boolean stored) {
        click(advanced, item);
        Switch control = next().findViewById(switchId);
        // The item name is the assertion message, so a failure says which screen showed the wrong
        // state.
        assertEquals(item, stored, control.isChecked());
        control.performClick();
    }

    /** Moves a bar the way a user (or accessibility service) does. */
    private static void userSets(SeekBar bar, int progress) {
        Bundle args = new Bundle();
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
        // Setting progress through the accessibility action marks the change as coming from the
        // user; the assertion fails if the bar refuses the action.
        assertTrue(bar.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), args));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads every adapter item as a string, not just the one selected, so tests can check the full
     * list and its order.
     */
    private static List<String> entries(Spinner spinner) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) entries.add(spinner.getAdapter().getItem(i).toString());
        return entries;
    }
}
