package com.facebook;

/**
 * Stand-in for the Facebook SDK's sign-in callback manager: a sign-in service that is not here.
 * The app only declares fields of this type.
 */
public interface CallbackManager {
}
