package com.evsania.s4h;

import android.content.Context;
import android.os.Looper;

import com.evsania.s4h.dispatch.SettingsManager;

import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import deviceapi.DeviceApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the device API replacement on loopback (the app reaches it through the
 * JVM's proxy setting), a verification stored the way the app stores one, and bounded waiting.
 */
public final class TestSupport {
    public static final String PHONE = "+4512345678901";
    public static final String USER_ID = "worker-7";

    private TestSupport() {
    }

    /** Starts the replacement and points every HTTP request of the app at it. */
    public static DeviceApiServer startDeviceApi() throws Exception {
        DeviceApiServer server = new DeviceApiServer();
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }

    /** Stores credentials and a verification as EnterNumberScreen and EnterVerificationCodeScreen do. */
    public static void storeVerification(Context context, long validForMillis) {
        SettingsManager sm = SettingsManager.instance(context);
        sm.setCredentials(PHONE, USER_ID);
        sm.saveCodePhoneVerifiedWith("123456");
        Date expiry = new Date(System.currentTimeMillis() + validForMillis);
        sm.setVerificationData(expiry, expiry, "+4500000001", "+4500000002", "+4500000003", true, "1234");
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
