package com.welrotec.mdtlib.http;

/**
 * HTTP request methods.
 */
public enum HttpMethod {
    /**
     * The name goes as is to HttpURLConnection.setRequestMethod, so a constant must be a valid
     * method name.
     */
    GET
}
