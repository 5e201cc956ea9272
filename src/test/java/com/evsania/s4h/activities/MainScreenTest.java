/*
 * Drives EvsaNiaActivity showing MainScreen through its main flows: status lights and positions,
 * the held alarm with message, call and redial, logging a location, logging an activity and
 * opening the options. setUp gives each test a device API server reached through the HTTP proxy
 * setting, a verification valid for a day, granted permissions, telephony, an enabled GPS
 * provider, CallLogProvider and the SMS and GPS status support; tearDown undoes what outlives a
 * test. Tests feed locations, call states and touches, then read results from views, dialogs, the
 * server's recorded requests and the intents the app started.
 */
package com.evsania.s4h.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.compat.Compatibility;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.s4h.R;
import com.evsania.s4h.TestSupport;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.EvsaniaService;
import com.evsania.s4h.views.MainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import deviceapi.DeviceApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * EvsaNiaActivity showing MainScreen as startup completion opens
 * it, bound to a real EvsaniaService, with Robolectric's location, telephony, SMS and call log.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Same values as the third and first numbers TestSupport.storeVerification saves, which the
     * alarm and activity calls are expected to dial.
     */
    private static final String ALARM_NUMBER = "+4500000003";
    private static final String ACTIVITY_NUMBER = "+4500000001";

    private Application _app;
    private DeviceApiServer _server;
    /**
     * Kept so the fallback test can restore the proxy after pointing it at a closed port.
     */
    private String _proxyPort;
    private CallLogProvider _callLog;
    private EvsaniaService _service;

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        _server = TestSupport.startDeviceApi();
        _proxyPort = System.getProperty("http.proxyPort");
        // 86,400,000 ms is 24 hours, so the stored verification stays valid throughout each test.
        TestSupport.storeVerification(_app, 86_400_000L);
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        // Tests switch this feature off to check that the call frame and the log activity button
        // are hidden.
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf(_app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Registered under the call log authority so the app's call log queries reach
        // CallLogProvider.
        _callLog = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        TestSupport.gpsStatusAndSmsService();
    }

    @After
    public void tearDown() throws Exception {
        _server.stop();
        // Clears the delegate gpsStatusAndSmsService installed, so later tests see the platform's
        // behaviour changes again.
        Compatibility.clearBehaviorChangeDelegate();
        // The singletons would otherwise carry this test's application and settings into the next
        // test.
        TestSupport.resetSingletons();
    }

    @Test
    public void connectingThenIdleScreenWithLightsPositionsAndMap() throws Exception {
        // Only create has run here; the connecting text must show now and be gone once start,
        // resume and visible have run.
        ActivityController<EvsaNiaActivity> controller = Robolectric.buildActivity(EvsaNiaActivity.class, mainIntent()).create();
        EvsaNiaActivity activity = controller.get();
        assertTrue(hasText(activity, "Connecting to the service…"));

        controller.start().resume().visible();
        assertFalse(hasText(activity, "Connecting to the service…"));
        View gps = activity.findViewById(R.id.gps_info);
        View conn = activity.findViewById(R.id.connection_info);
        // The service's first position request is running: GPS searching, no connection in use.
        assertEquals(R.drawable.status_icon_yellow, light(gps));
        assertEquals(R.drawable.status_icon_red, light(conn));
        assertEquals("Positions sent: 0", text(conn, R.id.info_slot_1));
        assertEquals("Last sent: never", text(conn, R.id.info_slot_2));
        assertEquals("No position yet", text(gps, R.id.info_slot_2));
        assertNull(map(activity));

        // Map visibility is set before the location arrives; before it no map exists, afterwards
        // one exists with one marker.
        SettingsManager.instance(_app).setMapVisibility(true);
        simulateLocation(55.676098, 12.568337);
        assertEquals(R.drawable.status_icon_green, light(gps));
        assertEquals(R.drawable.status_icon_green, light(conn)); // POSN request in flight
        // The connection light is green while the POSN request runs and back to red once it ends,
        // when the counter reaches 1.
        assertTrue(TestSupport.waitFor(() -> "Positions sent: 1".equals(text(conn, R.id.info_slot_1)), 10));
        assertEquals(R.drawable.status_icon_red, light(conn));
        assertTrue(text(conn, R.id.info_slot_2).matches("Last sent: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // 55.676098 rounds to 55.67610 at five decimals and is shown without the trailing zero;
        // 12.568337 rounds to 12.56834.
        assertEquals("Position: 55.6761, 12.56834", text(gps, R.id.info_slot_2));
        assertTrue(requests("POSN").get(0).contains("TEL=" + TestSupport.PHONE));
        Object map = map(activity);
        assertNotNull(map);
        assertEquals(1, ((List<?>) field(map, "_markers")).size());
    }

    @Test
    public void alarmHeldThreeSecondsSendsMessageCallsRedialsAndCancels() throws Exception {
        EvsaNiaActivity activity = startMain();
        TestSupport.idleFor(100);
        View button = activity.findViewById(R.id.alarm_button);

        // Released after 2.8 s and idled another second, so a hold timer left running would have
        // fired by 3.8 s; no alarm may start.
        touch(button, MotionEvent.ACTION_DOWN);
        TestSupport.idleFor(2800);
        touch(button, MotionEvent.ACTION_UP);
        TestSupport.idleFor(1000);
        assertNull(activity.findViewById(R.id.alarm_cancel_button));

        touch(button, MotionEvent.ACTION_DOWN);
        // Still held at 3.1 s, so the start threshold lies between 2.8 and 3.1 s.
        TestSupport.idleFor(3100);
        assertNotNull(activity.findViewById(R.id.alarm_cancel_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gps_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_frame).getVisibility());
        assertEquals("Sending…", text(activity, R.id.alarm_gps_status));

        // Before this location the GPS status reads Sending; the ALARM request and the call both
        // follow it.
        simulateLocation(55.676098, 12.568337);
        assertTrue(TestSupport.waitFor(() -> !requests("ALARM").isEmpty() && !calls().isEmpty(), 10));
        assertTrue(requests("ALARM").get(0).matches(".*TEL=" + Pattern.quote(TestSupport.PHONE) + "&MSG=ANDG24ALARM,.*\\$GPRMC,.*"));
        assertEquals("Sent", text(activity, R.id.alarm_gps_status));
        assertEquals("Sent", text(activity, R.id.alarm_message_status));
        assertEquals("Starting…", text(activity, R.id.alarm_voice_status));
        assertEquals(List.of(ALARM_NUMBER), calls());

        // Loudspeaker after its delay (15 s by default) from the start of the call.
        TelephonyManager tm = _app.getSystemService(TelephonyManager.class);
        AudioManager audio = _app.getSystemService(AudioManager.class);
        // Speaker still off 14 s after OFFHOOK and on at 15.1 s, which brackets the delay.
        callState(tm, TelephonyManager.CALL_STATE_OFFHOOK);
        TestSupport.idleFor(14_000);
        assertFalse(audio.isSpeakerphoneOn());
        TestSupport.idleFor(1_100);
        assertTrue(audio.isSpeakerphoneOn());

        // Not answered (nothing in the call log): redialled.
        callState(tm, TelephonyManager.CALL_STATE_IDLE);
        assertTrue(TestSupport.waitFor(() -> calls().size() == 2, 10));
        // Answered: the call log shows it, no further call.
        _callLog.add(CallLog.Calls.OUTGOING_TYPE, ALARM_NUMBER, 42);
        callState(tm, TelephonyManager.CALL_STATE_OFFHOOK);
        callState(tm, TelephonyManager.CALL_STATE_IDLE);
        assertTrue(TestSupport.waitFor(() -> "Call finished".equals(text(activity, R.id.alarm_voice_status)), 10));
        assertEquals(2, calls().size());

        // Cancelling brings the alarm button back in place of the cancel button.
        activity.findViewById(R.id.alarm_cancel_button).performClick();
        TestSupport.idleFor(10);
        assertNull(activity.findViewById(R.id.alarm_cancel_button));
        assertNotNull(activity.findViewById(R.id.alarm_button));
    }

    @Test
    public void alarmFallsBackToSmsAndFollowsArcAndTelephony() throws Exception {
        // HTTP fails, SMS fallback on (default): the message goes by SMS, the call follows.
        EvsaNiaActivity activity = startMain();
        TestSupport.idleFor(100);
        // A port with no listener makes every HTTP request fail, which is what sends the message
        // down the SMS path.
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        holdAlarm(activity);
        simulateLocation(55.676098, 12.568337);
        assertTrue(TestSupport.waitFor(() -> shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams() != null, 10));
        // The SMS goes to a number other than any the stored verification holds.
        assertEquals("+440000000002", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("ANDG24ALARM,"));
        assertEquals("Sent", text(activity, R.id.alarm_message_status));
        // The call is placed only after the message, within 3.1 s more idling.
        TestSupport.idleFor(3100);
        assertEquals(List.of(ALARM_NUMBER), calls());
        activity.findViewById(R.id.alarm_cancel_button).performClick();
        // Restored so the next two rounds reach the server again.
        System.setProperty("http.proxyPort", _proxyPort);

        // Without arc: only the call, at once.
        SettingsManager.instance(_app).setArc(false);
        TestSupport.idleFor(100);
        holdAlarm(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.message_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_frame).getVisibility());
        // The call is already in the list right after the hold with no location given: without arc
        // nothing waits for a position.
        assertEquals(List.of(ALARM_NUMBER, ALARM_NUMBER), calls());
        activity.findViewById(R.id.alarm_cancel_button).performClick();
        TestSupport.idleFor(100);

        // Without telephony: only the message, then the cycle ends by itself.
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        holdAlarm(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.call_frame).getVisibility());
        simulateLocation(55.676098, 12.568337);
        assertTrue(TestSupport.waitFor(() -> "Sent".equals(text(activity, R.id.alarm_message_status)), 10));
        // One request only: the first round's message never reached the server through the closed
        // port and the second round sent none, so this one is from the third round.
        assertEquals(1, requests("ALARM").size());
        // No call during 4.1 s more idling, and the cancel button is gone because the round ended
        // by itself.
        TestSupport.idleFor(4100);
        assertEquals(2, calls().size());
        assertNull(activity.findViewById(R.id.alarm_cancel_button));
    }

    @Test
    public void logLocationSendsMposWithProgressThenResultAndCancels() throws Exception {
        EvsaNiaActivity activity = startMain();
        TestSupport.idleFor(100);

        activity.findViewById(R.id.log_location).performClick();
        TestSupport.idleFor(10);
        // The same dialog object is expected to show again in the next two rounds.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        simulateLocation(55.676098, 12.568337);
        assertTrue(TestSupport.waitFor(() -> !progress.isShowing(), 10));
        // 55.676098 degrees is 55 degrees 40.56 minutes and 12.568337 is 12 degrees 34.10 minutes;
        // the positive longitude gives E.
        assertTrue(requests("MPOS").get(0).matches(".*TEL=" + Pattern.quote(TestSupport.PHONE) + "&MSG=ANDG24MPOS,.*\\$GPRMC,\\d{6},A,5540\\.56,N,01234\\.10,E.*"));
        assertResult("Position sent");

        // No fresh position within the timeout: failure.
        activity.findViewById(R.id.log_location).performClick();
        TestSupport.idleFor(10);
        assertTrue(progress.isShowing());
        // 601,000 ms is just over ten minutes, enough for the screen's position timeout to close
        // the progress without a location.
        TestSupport.idleFor(601_000);
        assertFalse(progress.isShowing());
        assertResult("Position not sent");

        // Cancel: the progress closes and nothing is sent for the position given afterwards.
        activity.findViewById(R.id.log_location).performClick();
        TestSupport.idleFor(10);
        ((AlertDialog) progress).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idleFor(10);
        assertFalse(progress.isShowing());
        // A location after cancelling must not be sent: the MPOS count stays at the 1 from the
        // first round.
        simulateLocation(55.676098, 12.568337);
        TestSupport.idleFor(1000);
        assertEquals(1, requests("MPOS").size());
    }

    @Test
    public void logActivityCallsActivityNumberAfterVerificationCheck() throws Exception {
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        EvsaNiaActivity noPhone = startMain();
        TestSupport.idleFor(100);
        assertEquals(View.GONE, noPhone.findViewById(R.id.log_activity).getVisibility());

        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        EvsaNiaActivity activity = startMain();
        TestSupport.idleFor(100);
        activity.findViewById(R.id.log_activity).performClick();
        // With a valid verification the call is placed during the click itself, with no idling in
        // between.
        assertEquals(List.of(ACTIVITY_NUMBER), calls());

        // Expired verification: verified first; the licence server refuses, so no call.
        TestSupport.storeVerification(_app, -60_000L);
        activity.findViewById(R.id.log_activity).performClick();
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10));
        // One verification request reached the server, and the call count stays at the single call
        // from before.
        assertEquals(1, requests("verify.ashx").size());
        assertEquals(1, calls().size());
    }

    @Test
    public void optionsButtonOpensOptionsRoot() {
        EvsaNiaActivity activity = startMain();
        TestSupport.idleFor(100);
        activity.findViewById(R.id.options_button).performClick();
        // The options screen is opened by intent; the test builds the activity from that intent to
        // check its content.
        Intent next = shadowOf(_app).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), next.getComponent().getClassName());
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, next).setup().get();
        assertTrue(hasText(options, "Advanced settings"));
    }

    // ---- helpers

    /** Opens the main screen as StartupActivity.completeStartup does, bound to a real service. */
    private EvsaNiaActivity startMain() {
        // A new activity on each call, all bound to the one service mainIntent created first.
        return Robolectric.buildActivity(EvsaNiaActivity.class, mainIntent()).setup().get();
    }

    private Intent mainIntent() {
        // Created once per test and reused, so every activity the test opens binds to the same
        // service.
        if (_service == null) _service = Robolectric.buildService(EvsaniaService.class).create().get();
        Intent bind = new Intent(_app, EvsaniaService.class);
        // Robolectric hands the service's binder to any bindService call for this intent, so the
        // activity talks to the service created above.
        shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(_app, EvsaniaService.class), _service.onBind(bind));
        // The start is only queued on the application; the queued intent, carrying the MainScreen
        // controller, is taken back to build the activity from it.
        EvsaNiaActivity.startWithController(_app, new MainScreen<>());
        return shadowOf(_app).getNextStartedActivity();
    }

    private void holdAlarm(EvsaNiaActivity activity) {
        touch(activity.findViewById(R.id.alarm_button), MotionEvent.ACTION_DOWN);
        // The same 3.1 s hold as in the alarm test; the cancel button shows the alarm started.
        TestSupport.idleFor(3100);
        assertNotNull(activity.findViewById(R.id.alarm_cancel_button));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Both event times are now and the touch lands at (1, 1) inside the view; down and up
        // arrive as separate events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private void simulateLocation(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Gives the fix a 10 m accuracy and the current time; the short idle lets the location
        // listeners receive it.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(_app.getSystemService(LocationManager.class)).simulateLocation(location);
        TestSupport.idleFor(10);
    }

    private static void callState(TelephonyManager tm, int state) {
        // The idle lets the app's call state listeners run before the test checks the result.
        shadowOf(tm).setCallState(state);
        TestSupport.idleFor(10);
    }

    /**
     * Calls accumulate here because getNextStartedActivity removes each intent it returns, so a
     * later calls() would not see them again.
     */
    private final List<String> _calls = new ArrayList<>();

    /** Numbers of all calls placed so far in the test (ACTION_CALL intents), in order. */
    private List<String> calls() {
        Intent intent;
        // Drains the whole queue; any non-call intent started meanwhile is dropped.
        while ((intent = shadowOf(_app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) {
                // The scheme-specific part of a tel: URI is the dialled number, for example
                // +4500000003.
                _calls.add(intent.getData().getSchemeSpecificPart());
            }
        }
        return _calls;
    }

    /** Requests received by the device API replacement containing the text, URL-decoded. */
    private List<String> requests(String containing) {
        // Decoded so plain text such as TEL= and ANDG24ALARM can be matched.
        return _server.requests().stream().map(r -> URLDecoder.decode(r, StandardCharsets.UTF_8))
                .filter(r -> r.contains(containing)).collect(Collectors.toList());
    }

    /** The log location result dialog with this title is showing (the progress is closed). */
    private static void assertResult(String title) {
        // Any shown dialog counts, provided it is still showing and its title matches exactly.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(
                d -> d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))));
    }

    private static int closedPort() throws Exception {
        // Binds any free port on all interfaces and frees it again, so the proxy setting then
        // points at a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int light(View statusInfo) {
        // The resource id the status image's drawable was created from tells which light is shown.
        return shadowOf(((ImageView) statusInfo.findViewById(R.id.status_image)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(EvsaNiaActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static boolean hasText(android.app.Activity activity, String text) {
        return hasText(activity.getWindow().getDecorView(), text);
    }

    private static boolean hasText(View view, String text) {
        // Matches the whole text exactly, in this view or any descendant, visible or not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The map the stand-in MapView holds, or null when none was created. */
    private static Object map(EvsaNiaActivity activity) throws Exception {
        // Reads a private field through field(), which looks only at fields declared on the
        // runtime class itself.
        return field(activity.findViewById(R.id.map), "_map");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField does not search superclasses; a field declared higher up throws
        // NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The call log: outgoing calls with their durations, newest first, filtered as queried. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Each row holds the type as a string, the number and the duration, in the column order
         * query() returns.
         */
        private final List<Object[]> _rows = new ArrayList<>();

        void add(int type, String number, int duration) {
            // Inserted at the front so the newest call comes first; the type is stored as a string
            // so it compares equal to the query's selection arguments.
            _rows.add(0, new Object[]{String.valueOf(type), number, duration});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI, projection, selection text and sort order are ignored: args[0] must be the
            // call type and args[1] the number, both compared exactly.
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.DURATION});
            for (Object[] row : _rows) {
                if (row[0].equals(args[0]) && row[1].equals(args[1])) cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Only query answers; insert, update and delete change nothing and getType gives no type.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
