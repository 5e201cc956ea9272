/*
 * Drives the app's startup screens under Robolectric. Every test reaches its screen from the
 * launch intent, and next() builds each activity the app starts from its recorded intent. Network
 * calls go either to the device API replacement from TestSupport or to a loopback HttpServer that
 * is reached by setting the http.proxyHost and http.proxyPort system properties. stopServers
 * resets the singletons, stops whichever server ran and clears those properties, so no test
 * inherits another's routing. Asynchronous outcomes, such as a started activity or a shown dialog
 * message, are polled with TestSupport.waitFor. numberScreen and codeScreen build on each other,
 * so a later screen is reached by replaying the earlier steps.
 */
package com.evsania.s4h.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evsania.s4h.BuildConfig;
import com.evsania.s4h.R;
import com.evsania.s4h.TestSupport;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.EvsaniaService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import deviceapi.DeviceApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Startup (terms, permission steps, number and code entry, splash), each run from the
 * LAUNCHER activity as Android starts it, against the device API replacement or, where the
 * licence server must grant, a server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Expected request URLs are built from these two values, with the leading plus of the number
     * sent as %2B.
     */
    private static final String PHONE = TestSupport.PHONE;
    private static final String USER = TestSupport.USER_ID;

    /**
     * Each stays null unless a test starts it, and stopServers stops only those that are set.
     */
    private DeviceApiServer _api;
    private HttpServer _own;

    /** SettingsManager is a process-wide singleton: give each test the settings of a new install. */
    @Before
    public void newInstall() throws Exception {
        TestSupport.resetSingletons();
    }

    @After
    public void stopServers() throws Exception {
        // Resetting after the test as well leaves no singleton state behind for whatever runs
        // next, not only for the next test of this class.
        newInstall();
        if (_api != null) _api.stop();
        if (_own != null) _own.stop(0);
        // proxyTo sets these process-wide, so without clearing them a later test's HTTP would
        // still go to a stopped server or a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void launcherShowsTermsOnNewInstall() throws Exception {
        Activity activity = launch();

        assertEquals(StartupActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.confirm_button).isShown());
        assertTrue(activity.findViewById(R.id.decline_button).isShown());
        // The terms WebView is the first child of the frame, and the shadow reports the HTML last
        // given to loadDataWithBaseURL; the version placeholder must already be replaced in it.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.web_view_frame)).getChildAt(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>Terms of use</h2>"));
        assertFalse(html, html.contains("__APP_VERSION__"));
    }

    /** Decline exits through ExitActivity; confirm goes on to the permission steps. */
    @Test
    public void termsDeclineExitsConfirmGoesOn() throws Exception {
        Activity declined = launch();
        // Declining stops EvsaniaService, which the shadow records as the next stopped service,
        // and starts ExitActivity, which is finishing once it is built.
        declined.findViewById(R.id.decline_button).performClick();
        assertEquals(EvsaniaService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        Activity exit = next();
        assertEquals(ExitActivity.class, exit.getClass());
        assertTrue(exit.isFinishing());

        // A second launch in the same test still shows the terms, because declining saved no
        // acceptance.
        Activity confirmed = launch();
        confirmed.findViewById(R.id.confirm_button).performClick();
        assertTrue(SettingsManager.instance(app()).isLicenseAccepted());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(confirmed).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Location asked once (a denial too ends it), then the whitelist request, then number entry. */
    @Test
    public void permissionStepsInOrder() throws Exception {
        Activity first = launch();
        first.findViewById(R.id.confirm_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Delivers a denial as the system would; the flow must move on to the whitelist step
        // rather than ask for location again.
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // The whitelist step is an activity started for result with the battery-optimisation
        // action and a package: URI naming this app.
        Intent whitelist = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, whitelist.getAction());
        assertEquals(Uri.parse("package:" + app().getPackageName()), whitelist.getData());
        // Marks the app as whitelisted before the result arrives, so the second launch below finds
        // nothing left to ask.
        shadowOf(first.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        // receiveResult calls onActivityResult; startup then finishes itself and starts number
        // entry.
        shadowOf(first).receiveResult(whitelist, Activity.RESULT_OK, null);
        assertTrue(first.isFinishing());
        assertNotNull(next().findViewById(R.id.phone_number));

        // The next start asks neither again and goes straight to number entry.
        Activity second = launch();
        second.findViewById(R.id.confirm_button).performClick();
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertNotNull(next().findViewById(R.id.phone_number));
    }

    /** A refused whitelist request is not asked again at once; number entry opens. */
    @Test
    public void refusedWhitelistGoesOnToNumberEntry() throws Exception {
        Activity first = launch();
        first.findViewById(R.id.confirm_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent whitelist = shadowOf(first).getNextStartedActivityForResult().intent;
        // The request is cancelled and the power manager still reports the app as not whitelisted,
        // yet number entry opens without a second request.
        shadowOf(first).receiveResult(whitelist, Activity.RESULT_CANCELED, null);
        assertTrue(first.isFinishing());
        assertNotNull(next().findViewById(R.id.phone_number));
    }

    /** A good number sends requestcode.ashx and opens the code screen. */
    @Test
    public void numberEntryRequestsCodeAndOpensCodeScreen() throws Exception {
        // The replacement records each request's path and query, and only() checks that exactly
        // one requestcode.ashx request was made.
        _api = TestSupport.startDeviceApi();
        Activity number = numberScreen();
        enter(number, R.id.phone_number, PHONE, R.id.user_id, USER);

        // The code request completes asynchronously, so the test polls until an activity start is
        // recorded before building it.
        assertTrue(TestSupport.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 20));
        assertEquals("/requestcode.ashx?tel=%2B" + PHONE + "&userid=" + USER, only(_api.requests(), "/requestcode.ashx"));
        assertNotNull(next().findViewById(R.id.verification_code));
    }

    /** The error paths of number entry: bad input sends nothing; a refusal and a missing connection show their dialogs. */
    @Test
    public void numberEntryErrors() throws Exception {
        // Every path gets the same refusal, whose message text must reappear as the alert's
        // message; the returned list fills as requests arrive.
        List<String> received = ownServer(path -> "result=ERROR&message=User not known");
        Activity number = numberScreen();

        String wrongNumber = app().getString(R.string.number_error_wrong_number);
        // newAlert yields a message only when the action shows exactly one new dialog. The inputs
        // tried are PHONE with a leading plus, a ten-digit number starting 45, and a user id of a
        // single space.
        assertEquals(wrongNumber, newAlert(() -> enter(number, R.id.phone_number, "+" + PHONE, R.id.user_id, USER)));
        assertEquals(wrongNumber, newAlert(() -> enter(number, R.id.phone_number, "4512345678", R.id.user_id, USER)));
        assertEquals(app().getString(R.string.number_error_id_not_entered),
                newAlert(() -> enter(number, R.id.phone_number, PHONE, R.id.user_id, " ")));
        // None of the rejected inputs reached the server.
        assertTrue(received.isEmpty());

        enter(number, R.id.phone_number, PHONE, R.id.user_id, USER);
        assertTrue(TestSupport.waitFor(() -> "User not known".equals(lastMessage()), 20));
        assertEquals(1, received.size());
        only(received, "/requestcode.ashx");

        // Nothing listens on the closed port, so the request fails to connect and the
        // no-connection dialog shows with no screen started.
        proxyTo(closedPort());
        enter(number, R.id.phone_number, PHONE, R.id.user_id, USER);
        String noConnection = app().getString(R.string.need_connection_during_verificaion_process);
        assertTrue(TestSupport.waitFor(() -> noConnection.equals(lastMessage()), 20));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** An OK verification saves its data, sends the push token and opens the main screen. */
    @Test
    public void codeEntryVerifiesAndOpensMainScreen() throws Exception {
        // Paths other than verify.ashx, that is requestcode and setpush here, get a bare OK;
        // verify.ashx gets the full set of fields the app saves.
        List<String> received = ownServer(path -> !path.endsWith("/verify.ashx") ? "result=OK"
                : "result=OK&message=Welcome&cache=2099-01-31&expiry=2098-12-24&pin=4321"
                + "&voicememonumber=+4511111111&activitynumber=+4522222222&sosnumber=+4533333333&arc=Y");
        Activity code = codeScreen();
        enter(code, R.id.verification_code, "246810");

        assertTrue(TestSupport.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 20));
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(EvsaNiaActivity.class.getName(), main.getComponent().getClassName());
        // Masking with the two flags checks that both are set, whatever other flags the intent
        // carries.
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(cleared, main.getFlags() & cleared);

        String verify = only(received, "/verify.ashx");
        // Only the start of the query is fixed, since the devdetails value goes on with device
        // data that is not compared.
        assertTrue(verify, verify.startsWith("/verify.ashx?userId=" + USER + "&code=246810&tel=%2B" + PHONE
                + "&apptype=" + BuildConfig.APP_TYPE + "&devdetails=%28"));
        // After verification the app registers the Firebase instance token with setpush.ashx.
        assertEquals("/setpush.ashx?tel=%2B" + PHONE + "&uri=" + FirebaseInstanceId.getInstance().getToken(),
                only(received, "/setpush.ashx"));
        SettingsManager sm = SettingsManager.instance(app());
        // Dates are compared as yyyy-MM-dd strings. The cache field lands in
        // verificationExpireDate and expiry in licenseExpireDate, while arc=Y makes isArc true.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        assertEquals("246810", sm.codePhoneVerifiedWith().get());
        assertEquals("2099-01-31", day.format(sm.verificationExpireDate()));
        assertEquals("2098-12-24", day.format(sm.licenseExpireDate()));
        assertEquals("4321", sm.verificationPin());
        assertEquals("+4511111111", sm.voiceMemoNumber());
        assertEquals("+4522222222", sm.activityNumber());
        assertEquals("+4533333333", sm.alarmCallNumber());
        assertTrue(sm.isArc());
    }

    /** The licence server's refusal is shown and the code screen stays. */
    @Test
    public void codeEntryRefusalStays() throws Exception {
        _api = TestSupport.startDeviceApi();
        Activity code = codeScreen();
        // The code the replacement issued for the requestcode call that codeScreen made. The
        // replacement still refuses the verify with its own message.
        String issued = _api.issuedCode("+" + PHONE, USER).get();
        enter(code, R.id.verification_code, issued);

        assertTrue(TestSupport.waitFor(() -> "this server grants no licence".equals(lastMessage()), 20));
        String verify = only(_api.requests(), "/verify.ashx");
        assertTrue(verify, verify.startsWith("/verify.ashx?userId=" + USER + "&code=" + issued + "&"));
        // A refusal starts nothing, keeps the code screen open and saves no verified code.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(code.isFinishing());
        assertFalse(SettingsManager.instance(app()).codePhoneVerifiedWith().isPresent());
    }

    /** The splash re-verifies; a refusal ends in the exit dialog, then the exit. */
    @Test
    public void splashRefusalExits() throws Exception {
        _api = TestSupport.startDeviceApi();
        // One day in milliseconds (24 × 3,600,000 = 86,400,000): the stored verification is still
        // valid, so the launch goes to the splash. The splash re-verifies with the stored code
        // 123456, as the request check shows.
        TestSupport.storeVerification(app(), 24 * 3600_000L);
        launch();

        String expired = app().getString(R.string.token_expired_exit);
        assertTrue(TestSupport.waitFor(() -> expired.equals(lastMessage()), 20));
        String verify = only(_api.requests(), "/verify.ashx");
        assertTrue(verify, verify.startsWith("/verify.ashx?userId=" + TestSupport.USER_ID + "&code=123456&"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        assertEquals(ExitActivity.class, next().getClass());
    }

    /** Without a connection, an unexpired verification opens the main screen, an expired one the exit dialog. */
    @Test
    public void splashWithoutConnection() throws Exception {
        // With the proxy on a closed port, verification cannot reach any server, so the stored
        // expiry alone decides the outcome.
        proxyTo(closedPort());
        TestSupport.storeVerification(app(), 24 * 3600_000L);
        launch();
        assertTrue(TestSupport.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 20));
        assertEquals(EvsaNiaActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // -1000 ms stores a verification that expired a second ago, so the same launch shows the
        // exit dialog and starts nothing.
        TestSupport.storeVerification(app(), -1000L);
        launch();
        String expired = app().getString(R.string.token_expired_exit);
        assertTrue(TestSupport.waitFor(() -> expired.equals(lastMessage()), 20));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the LAUNCHER activity as the home screen does. */
    private static Activity launch() throws Exception {
        // Resolving the LAUNCHER intent from the package manager makes the test follow the
        // manifest rather than name the first activity.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(launcher);
    }

    /** Builds the activity the app started last. */
    private static Activity next() throws Exception {
        // getNextStartedActivity consumes the recorded intent, so each started activity can be
        // built once; the assert stops a silent null.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return start(intent);
    }

    private static Activity start(Intent intent) throws Exception {
        // The intent must name a component, whose class is loaded by name. setup() runs create,
        // start and resume, and the idle lets posted work run.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        TestSupport.idleFor(100);
        return activity;
    }

    /** Terms confirmed with the location granted and the app whitelisted: the number screen. */
    private static Activity numberScreen() throws Exception {
        // Granting location beforehand and whitelisting before confirm makes confirm skip both
        // permission steps and open number entry directly.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity terms = launch();
        shadowOf(terms.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        terms.findViewById(R.id.confirm_button).performClick();
        return next();
    }

    /** The number screen done with a good number and user id: the code screen. */
    private static Activity codeScreen() throws Exception {
        // This sends a real requestcode call, so the caller must first start the replacement or
        // its own server.
        Activity number = numberScreen();
        enter(number, R.id.phone_number, PHONE, R.id.user_id, USER);
        assertTrue(TestSupport.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 20));
        return next();
    }

    /** Types the values into the fields (id, text pairs) and presses done. */
    private static void enter(Activity activity, Object... idsAndTexts) {
        // Even positions hold view ids (Integer), odd positions the texts; enter(code,
        // R.id.verification_code, "246810") fills one field, and an odd count of values fails with
        // an index error.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        activity.findViewById(R.id.done_button).performClick();
        TestSupport.idleFor(100);
    }

    /** Message of the alert shown last (the progress spinner left out). */
    private static String lastMessage() {
        // A reversed copy puts the newest dialog first. ProgressDialog extends AlertDialog, so the
        // spinner is excluded explicitly. The result is null when no alert was shown or its
        // message is null.
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        for (Dialog dialog : shown) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                return message == null ? null : message.toString();
            }
        }
        return null;
    }

    /** The one request received for the path. */
    private static String only(List<String> requests, String path) {
        List<String> found = new ArrayList<>();
        for (String request : requests) {
            // Matching the path followed by "?" requires the exact path; a failure prints every
            // request received.
            if (request.startsWith(path + "?")) found.add(request);
        }
        assertEquals(requests.toString(), 1, found.size());
        return found.get(0);
    }

    /** Message of the one alert the action shows, or null when it shows none. */
    private static String newAlert(Runnable action) {
        // Two new dialogs, or none, give null, so the equality check in the caller fails.
        int before = ShadowDialog.getShownDialogs().size();
        action.run();
        return ShadowDialog.getShownDialogs().size() == before + 1 ? lastMessage() : null;
    }

    /** A server of the test's own on loopback, answering by path; returns what it receives. */
    private List<String> ownServer(Function<String, String> reply) throws Exception {
        // Synchronized because the server's handler threads add to the list while the test thread
        // reads it.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        _own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _own.createContext("/", exchange -> {
            // Records the still-encoded path and query joined by "?", the form only() and the
            // expected URLs use. The reply function gets the decoded path.
            received.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
            byte[] body = reply.apply(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _own.start();
        // As the proxy for plain-HTTP requests, this server receives the app's calls whatever host
        // they name.
        proxyTo(_own.getAddress().getPort());
        return received;
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static int closedPort() throws Exception {
        // Binds a free loopback port and closes the socket on leaving, so the returned port has no
        // listener and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
