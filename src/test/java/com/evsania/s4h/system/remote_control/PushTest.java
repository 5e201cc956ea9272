/*
 * Drives push messages and token-refresh events through the Firebase service classes under
 * Robolectric, then checks the requests that reach the device API server started by TestSupport.
 * Each test starts a service with a crafted intent and idles the main looper. It then polls the
 * server's recorded request lines until the expected rawmsg.ashx or setpush.ashx requests arrive,
 * decoding each query string into a map. setUp resets static state and runs the application's
 * onCreate again before every test, and tearDown stops the server. Requests may complete in any
 * order, so message lists are sorted before they are compared.
 */
package com.evsania.s4h.system.remote_control;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evsania.push.firebase.EvsaniaFirebaseInstanceIDService;
import com.evsania.push.firebase.EvsaniaFirebaseMessagingService;
import com.evsania.s4h.TestSupport;
import com.evsania.s4h.activities.ExitActivity;
import com.evsania.s4h.dispatch.MandownSettings;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.EvsaniaService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.welrotec.mdtlib.subscription.ReceiverSubscription;
import com.welrotec.mdtlib.subscription.RunnableSubscription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import deviceapi.DeviceApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote control and token refresh, delivered by starting the push stand-in services
 * that EvsaNiaApplication joins to RemoteControl and to the token update.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private DeviceApiServer server;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static fields of earlier tests in this JVM: clear the process-wide
        // singleton and push subscriptions, then start the application as a fresh process does.
        TestSupport.resetSingletons();
        // Swapping in new, empty subscription objects drops any listeners that earlier tests
        // attached to these static fields, so only listeners added from here on receive pushes.
        setStatic(EvsaniaFirebaseMessagingService.class, "mOnMessageReceived", new ReceiverSubscription<>());
        setStatic(EvsaniaFirebaseInstanceIDService.class, "mOnNewToken", new RunnableSubscription());
        app = RuntimeEnvironment.getApplication();
        // onCreate is called explicitly after the reset so that the application subscribes to the
        // fresh fields.
        app.onCreate();
        server = TestSupport.startDeviceApi();
        // 3_600_000L is one hour in milliseconds; the verification is stored before any push is
        // sent.
        TestSupport.storeVerification(app, 3_600_000L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void settingsMessageChangesEveryFeatureAndConfirmsEachChange() throws Exception {
        // The body is the "ANDG24Set," prefix followed by entries of key, value and '#', joined by
        // '&'. Every key is given a value that differs from its default, so each one is expected
        // to produce a confirmation.
        push("ANDG24Set,ALNO+4911#&VMNO+4922#&LANO+4933#&MDFE0#&MDSL70#&NMFE0#&NMTS20#"
                + "&ALSEhttp://alarm.example#&ALSCpos.ashx#&ALPO8080#&SKFE1#&SFST7#&SFSL9#&TKFE1#&GPSF1#"
                + "&TKFT44#&SMNO+4955#&VCNO+4966#&LISEhttp://lic.example#&LISClic.ashx#&LIPO8443#&LSFE0#"
                + "&LSFT25#&MVFE1#&VBFE0#&ASFE0#&SAMP4321#&SUAP8765#&NTFE0#&DAAT7#&DAPB0#&ASUF0#");

        List<String> expected = new ArrayList<>();
        // Each string is "KEY OLD NEW" and becomes one confirmation text; for example "MDSL 1 70"
        // yields "ANDG24Conf,OLD:(MDSL:1),NEW:(MDSL:70)". The pushed TKFT44 is expected to be
        // confirmed as 45.
        for (String change : new String[]{"ALNO +4500000003 +4911", "VMNO +4500000002 +4922",
                "LANO +4500000001 +4933", "MDFE 1 0", "MDSL 1 70", "NMFE 1 0", "NMTS 50 20",
                "ALSE http://deviceapi.service.example http://alarm.example", "ALSC rawmsg.ashx pos.ashx",
                "ALPO 80 8080", "SKFE 0 1", "SFST 1 7", "SFSL 1 9", "TKFE 0 1", "GPSF 0 1", "TKFT 30 45",
                "SMNO +440000000002 +4955", "VCNO +4911 +4966",
                "LISE http://deviceapi.service.example http://lic.example", "LISC requestcode.ashx lic.ashx",
                "LIPO 80 8443", "LSFE 1 0", "LSFT 15 25", "MVFE 0 1", "VBFE 1 0", "ASFE 1 0", "NTFE 1 0",
                "DAAT 4 7", "DAPB 1 0", "ASUF 1 0"}) {
            String[] p = change.split(" ");
            expected.add("ANDG24Conf,OLD:(" + p[0] + ":" + p[1] + "),NEW:(" + p[0] + ":" + p[2] + ")");
        }
        // SAMP and SUAP are confirmed without old or new values.
        expected.add("ANDG24Conf, SAMP Password changed");
        expected.add("ANDG24Conf, SUAP Password changed");
        // Sorted because rawMessages returns its list sorted.
        Collections.sort(expected);
        // Waits until at least as many messages as expected have arrived; the equality check that
        // follows also fails if extra ones came in by then.
        assertTrue(TestSupport.waitFor(() -> rawMessages().size() >= expected.size(), 30));
        assertEquals(expected, rawMessages());

        SettingsManager sm = SettingsManager.instance(app);
        MandownSettings md = sm.mandownSettings();
        // The alarm call number is expected to be VCNO's value (+4966), not ALNO's (+4911).
        assertEquals(Arrays.asList("+4966", "+4922", "+4933", "http://alarm.example", "pos.ashx", "8080",
                        "+4955", "http://lic.example", "lic.ashx", "8443", "4321", "8765"),
                Arrays.asList(sm.alarmCallNumber(), sm.voiceMemoNumber(), sm.activityNumber(),
                        sm.alarmServerAddress(), sm.alarmServerScript(), sm.alarmServerPort(), sm.alarmSmsNumber(),
                        sm.licenseServerAddress(), sm.licenseServerScript(), sm.licenseServerPort(),
                        sm.pinAdvancedMenu(), sm.userPin()));
        // The last value, 7, is the hotkey press count and matches the pushed DAAT7.
        assertEquals(Arrays.asList(70, 20, 7, 9, 45, 25, 7),
                Arrays.asList(md.mandownSensitivity().get(), md.nonMovementTime(), md.shakeSensitivity(),
                        md.shakeTime(), sm.positionSenderSettings().trackingMinutesInterval().value(),
                        sm.loudspeakerDelay(), sm.hotkeyPresses().get()));
        assertEquals(Arrays.asList(false, false, true, false, false, true, false, false, false, false, false),
                Arrays.asList(md.isMandownEnabled(), md.nonMovementEnabled(), md.shakeEnabled(),
                        sm.positionSenderSettings().isSending(), sm.loudspeakerEnabled(), sm.mapVisibility(),
                        sm.vibrationEnabled(), sm.isAutostartEnabled(), sm.notificationsEnabled(),
                        sm.hotkeyEnabled(), sm.isSmsFallbackEnabled()));
    }

    @Test
    public void commandsSendConfigDumpPositionAlarmVerificationAndExit() throws Exception {
        push("ANDG24Set,CONF1#&CCMP1#&CCAC1#&EXVP1#&EXAP1#");

        assertTrue(TestSupport.waitFor(() -> rawMessages().size() == 1, 30));
        // No setting was changed in this test, so the dump carries the same defaults that appear
        // as old values in the first test.
        assertEquals("ANDG24Config,ALNO:+4500000003,VMNO:+4500000002,LANO:+4500000001,MDFE:1,MDSL:1,NMFE:1,"
                + "NMTS:50,DAAT:4,DAPB:1,TKFE:0,TKFT:30,LSFE:1,LSFT:15,MVFE:0,NTFE:1,VBFE:1,ASFE:1,ASUF:1",
                rawMessages().get(0));
        ShadowApplication shadow = shadowOf(app);
        // getNextStartedService pops intents in start order, so this also checks that position,
        // alarm and verification were started in that order.
        for (String action : new String[]{EvsaniaService.ACTION_REMOTE_SEND_POSITION,
                EvsaniaService.ACTION_REMOTE_ALARM, EvsaniaService.ACTION_REMOTE_VERIFICATION}) {
            Intent started = shadow.getNextStartedService();
            assertEquals(EvsaniaService.class.getName(), started.getComponent().getClassName());
            assertEquals(action, started.getAction());
        }
        assertEquals(EvsaniaService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        assertEquals(ExitActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenRefreshSendsTokenBoundToStoredPhone() throws Exception {
        // Starting the instance-ID service with ACTION_INSTANCE_ID_EVENT takes the token-refresh
        // path, with no push message involved.
        Robolectric.buildService(EvsaniaFirebaseInstanceIDService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 0);

        assertTrue(TestSupport.waitFor(() -> !requests("/setpush.ashx").isEmpty(), 30));
        Map<String, String> query = requests("/setpush.ashx").get(0);
        // Here the phone is sent with a leading "+", whereas rawMessages expects the TEL parameter
        // to hold PHONE without one.
        assertEquals("+" + TestSupport.PHONE, query.get("tel"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), query.get("uri"));
    }

    @Test
    public void parseRulesIgnoreStopOrSkipAsTheyShould() throws Exception {
        push("ANDG24Sat,MDFE0#");                       // no prefix: ignored
        push("ANDG24Set,MDSLx#&MDFE2#&LSFT25#");        // bad values change nothing, the parse goes on
        push("ANDG24Set,VBFE0#&XXXX1#&MDFE0#");         // an unknown key stops the parse
        push("ANDG24Set,NTFE0#&MDFE0");                 // an entry without '#' stops the parse
        push("ANDG24Set,CCAC0#");                       // an action runs only on 1

        // Only three entries take effect. LSFT25 applies because bad values are skipped, VBFE0
        // applies because it comes before the unknown key, and NTFE0 applies because it comes
        // before the entry missing its '#'. All of the MDFE0 entries are left unapplied. The list
        // is already in sorted order.
        List<String> expected = Arrays.asList("ANDG24Conf,OLD:(LSFT:15),NEW:(LSFT:25)",
                "ANDG24Conf,OLD:(NTFE:1),NEW:(NTFE:0)", "ANDG24Conf,OLD:(VBFE:1),NEW:(VBFE:0)");
        assertTrue(TestSupport.waitFor(() -> rawMessages().size() >= expected.size(), 30));
        assertEquals(expected, rawMessages());
        MandownSettings md = SettingsManager.instance(app).mandownSettings();
        // Mandown staying enabled at sensitivity 1 shows that the ignored, stopped and invalid
        // entries changed nothing.
        assertTrue(md.isMandownEnabled());
        assertEquals(1, md.mandownSensitivity().get());
        // Null means that no push, CCAC0 included, started any service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void push(String body) {
        // The body goes into the "body" extra. The service is created and started as the system
        // would start it.
        Robolectric.buildService(EvsaniaFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("body", body))
                .create().startCommand(0, 0);
        // Idling runs any work the message handler posted to the main looper before the caller
        // goes on to assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The MSG of each rawmsg.ashx request, sorted (requests run in parallel); each must carry the stored phone. */
    private List<String> rawMessages() {
        List<String> messages = new ArrayList<>();
        for (Map<String, String> query : requests("/rawmsg.ashx")) {
            assertEquals(TestSupport.PHONE, query.get("TEL"));
            messages.add(query.get("MSG"));
        }
        Collections.sort(messages);
        return messages;
    }

    /** The decoded query of each request the replacement received on this path. */
    private List<Map<String, String>> requests(String path) {
        // Only lines beginning with path plus "?" are kept, so other paths never match. For
        // example, "/setpush.ashx?tel=%2B1&uri=abc" becomes {tel="+1", uri="abc"}.
        List<Map<String, String>> result = new ArrayList<>();
        for (String request : server.requests()) {
            if (!request.startsWith(path + "?")) continue;
            Map<String, String> query = new HashMap<>();
            for (String pair : request.substring(path.length() + 1).split("&")) {
                // The split limit of 2 keeps any '=' inside a value; a pair with no '=' maps to an
                // empty string.
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            result.add(query);
        }
        return result;
    }

    private static String decode(String text) {
        try {
            // UTF-8 is always supported, so the checked exception is rethrown as an AssertionError
            // instead of being declared.
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Uses reflection with setAccessible to replace a private static field, passing null as the
     * receiver. A missing field name throws and fails setUp.
     */
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
