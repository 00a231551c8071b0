package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics: a crash reporting service that is not here. A Fabric kit that does
 * nothing.
 */
public class Crashlytics extends Kit {
}
