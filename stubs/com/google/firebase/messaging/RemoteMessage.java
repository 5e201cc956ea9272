package com.google.firebase.messaging;

// Stand-in for the push service's message (outside code, not served here).

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One push message: its sender and its string data.
 */
public class RemoteMessage {
    private final String _from;
    private final Map<String, String> _data;

    RemoteMessage(String from, Map<String, String> data) {
        _from = from;
        _data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return _from;
    }

    public Map<String, String> getData() {
        return _data;
    }
}
