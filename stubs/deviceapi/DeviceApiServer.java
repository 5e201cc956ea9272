package deviceapi;

// Stand-in for the device API server (outside, not reachable here), using only the JDK.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Answers the app's device API requests on 127.0.0.1 and prints one line per answered request.
 * It answers by the last path segment only, so the app may name any host: point it here through
 * the JVM's http.proxyHost/http.proxyPort (the request line then carries the absolute URL).
 * Replies are "key=value&key=value" text; success is exactly "result=OK", a failure is
 * "result=ERROR&message=...". The licence server (verify.ashx) always refuses.
 * <p>
 * Start: {@code java stubs/deviceapi/DeviceApiServer.java [port]} (port 8080 when not given).
 */
public final class DeviceApiServer {
    private static final int DEFAULT_PORT = 8080;
    private static final String OK = "result=OK";

    private final SecureRandom _random = new SecureRandom();
    private final List<String> _requests = new ArrayList<>();
    /** The code last sent for each (tel, userid). */
    private final Map<List<String>, String> _codes = new HashMap<>();
    /** The pin handed out for each (userId, code). */
    private final Map<List<String>, String> _pins = new HashMap<>();
    private HttpServer _server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int bound = new DeviceApiServer().start(port);
        System.out.println("device API replacement on 127.0.0.1:" + bound
                + " (point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + bound + ")");
    }

    /**
     * Starts listening on 127.0.0.1; port 0 picks a free one. Returns the bound port.
     */
    public synchronized int start(int port) throws IOException {
        if (_server != null) throw new IllegalStateException("already started");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        _server = server;
        return server.getAddress().getPort();
    }

    public void stop() {
        HttpServer server;
        synchronized (this) {
            server = _server;
            _server = null;
        }
        if (server != null) server.stop(0);
    }

    /**
     * The answered requests in arrival order, each as its raw path and query ("/rawmsg.ashx?TEL=...").
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(_requests);
    }

    /**
     * The code last "sent by SMS" for this tel (as the app sends it, with its "+") and user id.
     */
    public synchronized Optional<String> issuedCode(String tel, String userId) {
        return Optional.ofNullable(_codes.get(List.of(tel, userId)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            String target = path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            String[] answer = answer(target, path, uri.getRawQuery());
            System.out.println(target + " -> " + answer[0] + (answer[1].isEmpty() ? "" : "   [" + answer[1] + "]"));
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Records the request and returns its reply and a note for the log line.
     */
    private synchronized String[] answer(String target, String path, String rawQuery) {
        _requests.add(target);
        Map<String, String> params;
        try {
            params = parseQuery(rawQuery);
        } catch (IllegalArgumentException e) {
            return new String[]{error("malformed query"), ""};
        }
        String tel = params.getOrDefault("tel", "");
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        switch (name) {
            case "setpush.ashx": {
                String token = params.getOrDefault("uri", "");
                if (tel.isEmpty() || token.isEmpty()) return new String[]{error("tel and uri are required"), ""};
                return new String[]{OK, "push token of " + tel + ": " + token};
            }
            case "requestcode.ashx": {
                String userId = params.getOrDefault("userid", "");
                if (tel.isEmpty() || userId.isEmpty()) return new String[]{error("tel and userid are required"), ""};
                String code = digits(6);
                _codes.put(List.of(tel, userId), code);
                return new String[]{OK, "SMS to " + tel + " (user " + userId + "): code " + code};
            }
            case "requestpin.ashx": {
                String userId = params.getOrDefault("userid", "");
                String code = params.getOrDefault("code", "");
                boolean issued = _codes.entrySet().stream()
                        .anyMatch(e -> e.getKey().get(1).equals(userId) && e.getValue().equals(code));
                if (!issued) return new String[]{error("no such code was sent to this user"), ""};
                String pin = _pins.computeIfAbsent(List.of(userId, code), k -> digits(4));
                return new String[]{OK + "&pin=" + encode(pin), ""};
            }
            case "verify.ashx":
                return new String[]{error("this server grants no licence"), ""};
            default:
                // rawmsg.ashx and the alarm server's position script: any message is received.
                return new String[]{OK, params.containsKey("msg") ? "message from " + tel + ": " + params.get("msg") : ""};
        }
    }

    /**
     * Query parameters, URL-decoded, looked up regardless of case ("userid" and "userId" alike).
     */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (rawQuery == null || rawQuery.isEmpty()) return params;
        for (String pair : rawQuery.split("&")) {
            int separator = pair.indexOf('=');
            String key = separator < 0 ? pair : pair.substring(0, separator);
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private String digits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; ++i) digits.append(_random.nextInt(10));
        return digits.toString();
    }

    private static String error(String message) {
        return "result=ERROR&message=" + encode(message);
    }

    /**
     * Percent-encodes what would break the reply's framing ('%', '&', '=', '+', controls and
     * non-ASCII). Spaces stay as they are: the app shows values without decoding them.
     */
    private static String encode(String value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c < 0x20 || c >= 0x7f || c == '%' || c == '&' || c == '=' || c == '+') {
                out.append(String.format("%%%02X", c));
            } else {
                out.append((char) c);
            }
        }
        return out.toString();
    }
}
