package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' result codes: Play services are a device service that is not
 * here, and its client is not served by Maven Central.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
