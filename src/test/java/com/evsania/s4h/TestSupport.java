package com.evsania.s4h;

import android.compat.Compatibility;
import android.content.Context;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.android.internal.telephony.ISms;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.PositionObtainer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import deviceapi.DeviceApiServer;

import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the app tests share: the device API replacement on loopback (the app reaches it through the
 * JVM's proxy setting), a verification stored the way the app stores one, and bounded waiting.
 */
public final class TestSupport {
    /**
     * Stored by storeVerification; tests look for these values in the requests the app sends.
     */
    public static final String PHONE = "4512345678901";
    public static final String USER_ID = "worker-7";

    private TestSupport() {
    }

    /** Starts the replacement and points every HTTP request of the app at it. */
    public static DeviceApiServer startDeviceApi() throws Exception {
        DeviceApiServer server = new DeviceApiServer();
        // Port 0 asks for a free port; the one chosen is returned.
        int port = server.start(0);
        // The proxy properties are JVM-wide, so every plain-HTTP request goes to this server
        // whatever host it names. Tests break connections by moving proxyPort to a closed port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }

    /** The app's process-wide singletons outlive each test's application: each test starts afresh. */
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{SettingsManager.class, PositionObtainer.class}) {
            // Found by name through reflection: a renamed field makes this throw
            // NoSuchFieldException.
            Field f = c.getDeclaredField("_sharedInstance");
            f.setAccessible(true);
            // Nulling the static field makes the next instance() build a new object for the
            // current application.
            f.set(null, null);
        }
    }

    /**
     * The device as the position and message tests need it: GpsStatus works (the app targets API 30,
     * where it still does; Robolectric blocks it regardless) and an SMS service answers (Robolectric
     * has none). Tests that call it clear the compat delegate when they end.
     */
    public static void gpsStatusAndSmsService() {
        // Kept so every other change id still gets the platform's answer.
        Compatibility.BehaviorChangeDelegate platform = Compatibility.getBehaviorChangeDelegate();
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                // Only the GpsStatus block is switched off.
                return changeId != LocationManager.BLOCK_GPS_STATUS_USAGE && platform.isChangeEnabled(changeId);
            }
        });
        // Every ISms call gets a default: a fresh Binder where an IBinder is due, false, 0, else
        // null.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                        method.getReturnType() == IBinder.class ? new Binder()
                                : method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == int.class ? 0 : null));
    }

    /** Stores credentials and a verification as EnterNumberScreen and EnterVerificationCodeScreen do. */
    public static void storeVerification(Context context, long validForMillis) {
        SettingsManager sm = SettingsManager.instance(context);
        sm.setCredentials(PHONE, USER_ID);
        sm.saveCodePhoneVerifiedWith("123456");
        // A negative duration gives an expiry already past; MainScreenTest uses -60_000 for one
        // minute ago.
        Date expiry = new Date(System.currentTimeMillis() + validForMillis);
        // The same date serves as both expiries.
        sm.setVerificationData(expiry, expiry, "+4500000001", "+4500000002", "+4500000003", true, "1234");
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // 1000L keeps the multiplication in long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // The looper runs before each check, so posted work can meet the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last run and check after the deadline, so a condition met during the final sleep
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
