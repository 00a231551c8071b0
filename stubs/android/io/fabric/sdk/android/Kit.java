package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit: Fabric's sign-in and crash reporting services are not here. The
 * common type of what Fabric.with accepts.
 */
public abstract class Kit {
}
