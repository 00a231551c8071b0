package com.norvevik.waveit;

/**
 * Build constants that the Android build would generate. The Twitter keys are left empty: no key
 * is held in the source.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final int[] twitterKey = {};
    public static final int[] twitterSecret = {};
}
