package com.google.firebase.iid;

// Stand-in for the push service's instance id (outside code, not served here).

import java.util.UUID;

/**
 * Hands out this installation's push token: here one random token made once per process.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId _instance = new FirebaseInstanceId();

    private final String _token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return _instance;
    }

    /**
     * Never null here; the push service's getToken returns null until a token has been made.
     */
    public String getToken() {
        return _token;
    }
}
