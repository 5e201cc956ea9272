/*
 * Runs ApiServer's request methods against an HttpServer on a loopback port and checks each
 * outcome the app sees. setUp starts the server and points ApiServer.init at it, so every test
 * begins with the live port; a test that re-inits with closedPort changes only itself. The handler
 * records each request's decoded path and query in _requests and answers with whatever _reply
 * holds, so a test changes the server's answer by assigning _reply before the next call. Outcomes
 * arrive through receiver() into _outcomes, and outcome() waits for the connection to go idle
 * before taking exactly one.
 */
package com.evsania.api;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Consumer;
import com.evsania.api.error.ServerInteractionProblem;
import com.evsania.domain.DeviceInfo;
import com.evsania.domain.Location;
import com.evsania.s4h.TestSupport;
import com.sun.net.httpserver.HttpServer;
import com.welrotec.mdtlib.functional.Either;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ApiServer as the app sets it up (init with Urls), against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {
    private HttpServer _server;
    /**
     * Written from the server's handler thread and read by the test thread, hence a copy-on-write
     * list rather than a plain one.
     */
    private final List<String> _requests = new CopyOnWriteArrayList<>();
    private final List<String> _outcomes = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread assigns it between calls while the handler thread reads it;
     * the default reply makes a request succeed.
     */
    private volatile String _reply = "result=OK";

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress(); a backlog
        // of 0 means the system default.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", exchange -> {
            // URLDecoder turns a literal + into a space, so a + in an expected request means the
            // client sent it percent-encoded.
            _requests.add(URLDecoder.decode(exchange.getRequestURI().getRawPath() + "?"
                    + exchange.getRequestURI().getRawQuery(), "UTF-8"));
            byte[] body = _reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _server.start();
        // ANDG24 is the app type that reappears as apptype= and as the MSG prefix in the expected
        // requests.
        ApiServer.init("ANDG24", urls(_server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        _server.stop(0);
    }

    @Test
    public void requestSucceedsOrCarriesRefusalOrConnectionFailure() throws Exception {
        ApiServer.instance().requestVerificationSms("4512", "u1", receiver());
        assertEquals("ok", outcome());
        assertEquals("/sms.ashx?tel=+4512&userid=u1", _requests.get(0));

        // An ERROR result with a message must come back as the server branch carrying that
        // message.
        _reply = "result=ERROR&message=Unknown user";
        ApiServer.instance().bindUserToPushId("4512", "fb", receiver());
        assertEquals("server:Unknown user", outcome());

        // Nothing listens on closedPort, so the request fails without any reply and surfaces as
        // the connection branch.
        ApiServer.init("ANDG24", urls(closedPort()));
        ApiServer.instance().requestUserPin("u1", "123456", receiver());
        assertEquals("connection", outcome());
    }

    @Test
    public void verificationReplyIsParsedAndMissingFieldNamed() throws Exception {
        // The assertion below maps the keys: cache is the verification expiry, expiry the licence
        // expiry, sosnumber the alarm number, and arc=Y becomes true.
        String full = "result=OK&message=Welcome&cache=2030-01-31&expiry=2031-02-28&pin=1234"
                + "&voicememonumber=+4511&activitynumber=+4522&arc=Y&sosnumber=+4533";
        _reply = full;
        AtomicReference<ApiServer.VerificationResponse> parsed = new AtomicReference<>();
        Consumer<Either<ServerInteractionProblem, ApiServer.VerificationResponse>> receiver = receiver();
        // Wraps the recorder so the parsed response is kept as well as the outcome recorded.
        verify(e -> {
            e.right().ifPresent(parsed::set);
            receiver.accept(e);
        });
        assertEquals("ok", outcome());
        assertEquals("/verify.ashx?userId=u1&code=123456&tel=+4512&apptype=ANDG24&devdetails=(Maker) (Model X) (15 b1)",
                _requests.get(0));
        ApiServer.VerificationResponse v = parsed.get();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2030-01-31 2031-02-28 1234 +4511 +4522 +4533 true Welcome OK",
                day.format(v.verificationExpiry()) + " " + day.format(v.licenseExpiry()) + " " + v.pin() + " "
                        + v.voiceMemoNumber() + " " + v.activityNumber() + " " + v.alarmNumber() + " " + v.arc()
                        + " " + v.message() + " " + v.result());

        // Dropping only the expiry pair makes parsing fail with a generic problem naming the
        // missing field.
        _reply = full.replace("&expiry=2031-02-28", "");
        verify(receiver());
        assertEquals("generic:License expiry value not provided by server", outcome());
    }

    @Test
    public void sendPositionCarriesPositionMessage() throws Exception {
        AtomicInteger succeeded = new AtomicInteger(), failed = new AtomicInteger();
        Location location = new Location(55.5, -12.25, 5, 8, utc("2024-03-05 10:15:30"));
        ApiServer.instance().sendPosition("4512", "ALARM", Optional.of(location), utc("2024-03-05 10:20:00"),
                succeeded::incrementAndGet, failed::incrementAndGet);
        // Checked straight after the call: sendPosition returns while the request is still
        // running.
        assertTrue(ApiServer.instance().isConnectionInUse());
        assertTrue(TestSupport.waitFor(() -> succeeded.get() == 1, 10));
        assertEquals(0, failed.get());
        assertFalse(ApiServer.instance().isConnectionInUse());
        // 55.5 degrees is 55 degrees 30.00 minutes, giving 5530.00,N; -12.25 is 12 degrees 15.00
        // minutes west, giving 01215.00,W; the location's time gives 101530 and its day 050324.
        // The middle timestamp is matched only by its shape.
        assertTrue(_requests.get(0), _requests.get(0).matches("/pos\\.ashx\\?TEL=4512&MSG=ANDG24ALARM,20240305T102000Z,"
                + "\\d{8}T\\d{6}Z,\\$GPRMC,101530,A,5530\\.00,N,01215\\.00,W,,,050324,,,\\*21"));

        ApiServer.init("ANDG24", urls(closedPort()));
        // With no location and no time the request is still attempted; it fails on the closed
        // port, so only the failure callback runs and succeeded stays at 1.
        ApiServer.instance().sendPosition("4512", "POSN", Optional.empty(), null,
                succeeded::incrementAndGet, failed::incrementAndGet);
        assertTrue(TestSupport.waitFor(() -> !ApiServer.instance().isConnectionInUse(), 10));
        assertEquals(1, failed.get());
        assertEquals(1, succeeded.get());
    }

    private void verify(Consumer<Either<ServerInteractionProblem, ApiServer.VerificationResponse>> receiver) {
        ApiServer.instance().performVerification("4512", "u1", "123456", new DeviceInfo("Maker", "Model X", "15 b1"), receiver);
    }

    /** Records each outcome as "ok", "generic:..", "server:.." or "connection". */
    private <T> Consumer<Either<ServerInteractionProblem, T>> receiver() {
        // dispatch calls one of three branches: generic and server carry a message, connection has
        // none; any right value becomes ok.
        return e -> _outcomes.add(e.map(p -> {
            StringBuilder s = new StringBuilder();
            p.dispatch(m -> s.append("generic:").append(m), m -> s.append("server:").append(m), () -> s.append("connection"));
            return s.toString();
        }, ok -> "ok"));
    }

    /** Waits for the request to end and returns its one outcome. */
    private String outcome() throws InterruptedException {
        // Waiting until the connection is free gives the callback its chance to run; one outcome
        // per request is required, and removing it leaves the list empty for the next call.
        assertTrue(TestSupport.waitFor(() -> !ApiServer.instance().isConnectionInUse(), 10));
        assertEquals(1, _outcomes.size());
        return _outcomes.remove(0);
    }

    private static Urls urls(int port) {
        return new Urls() {
            public Endpoint phoneVerificationUrl() { return new Endpoint("127.0.0.1", port, "verify.ashx"); }
            public Endpoint sendPositionUrl() { return new Endpoint("127.0.0.1", port, "pos.ashx"); }
            public Endpoint rawMessage() { return new Endpoint("127.0.0.1", port, "raw.ashx"); }
            public Endpoint bindUserToPushId() { return new Endpoint("127.0.0.1", port, "push.ashx"); }
            public Endpoint requestVerificationSms() { return new Endpoint("127.0.0.1", port, "sms.ashx"); }
            public Endpoint requestPinCode() { return new Endpoint("127.0.0.1", port, "pin.ashx"); }
        };
    }

    private static int closedPort() throws Exception {
        // Binds a free loopback port and closes it again, so the returned port has no listener
        // when the request is made.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static Date utc(String time) throws Exception {
        // Parsed in UTC so the expected times in the position message don't depend on the
        // machine's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time);
    }
}
