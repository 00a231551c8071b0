package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app entry point: the Firebase client is not served by Maven Central and
 * its cloud services are not here. It only holds the context it is given.
 */
public class FirebaseApp {
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp(context);
    }
}
