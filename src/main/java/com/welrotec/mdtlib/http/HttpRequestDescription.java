package com.welrotec.mdtlib.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An HTTP request: method, address and query parameters.
 */
public class HttpRequestDescription {
    private final HttpMethod _method;
    private final String _url;
    private final StringBuilder _query = new StringBuilder();

    public HttpRequestDescription(HttpMethod method, String url) {
        _method = method;
        _url = url;
    }

    /**
     * Adds a query parameter; key and value are URL-encoded, a null value is sent empty.
     * Parameters keep the order they are added in.
     */
    public void add(String key, String value) {
        if (_query.length() > 0) {
            _query.append('&');
        }
        // URLEncoder uses form encoding: add("q", "a b&c") appends q=a+b%26c.
        _query.append(encode(key)).append('=').append(encode(value == null ? "" : value));
    }

    HttpMethod method() {
        return _method;
    }

    /**
     * The address with the query appended; an address that has a query already gets the
     * parameters after it.
     */
    String url() {
        if (_query.length() == 0) {
            return _url;
        }
        // "/p?x=1" plus a=b gives "/p?x=1&a=b"; "/p" gives "/p?a=b".
        return _url + (_url.indexOf('?') >= 0 ? "&" : "?") + _query;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected.
            throw new IllegalStateException("UTF-8 is not supported", e);
        }
    }
}
