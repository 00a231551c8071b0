package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK: a sign-in service that is not here. It holds the context it is
 * given and does nothing else.
 */
public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context;
    }
}
