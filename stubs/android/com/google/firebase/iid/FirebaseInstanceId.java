package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance ID: the Firebase client is not served by Maven Central and the
 * push service is not here. One random token is made on first request and kept for the process.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
