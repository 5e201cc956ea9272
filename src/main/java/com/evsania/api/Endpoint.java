package com.evsania.api;

public final class Endpoint {

    private final String _host;
    private final int _port;
    private final String _script;

    public Endpoint(String host, int port, String script) {
        _host = host;
        _port = port;
        _script = script;
    }

    public String host() {
        return _host;
    }

    public int port() {
        return _port;
    }

    public String script() {
        return _script;
    }

    public String url() {
        return withHttpIfNeeded(host() + ':' + port() + '/' + script());
    }

    private static String withHttpIfNeeded(String url) {
        String lowercased = url.toLowerCase();
        boolean hasProtocol = lowercased.startsWith("http://") || lowercased.startsWith("https://");
        return hasProtocol ? url : "http://" + url;
    }

    @Override
    public String toString() {
        return "Endpoint{" +
                "_host = " + _host +
                ", _port = " + _port +
                ", _script = " + _script +
                '}';
    }
}
