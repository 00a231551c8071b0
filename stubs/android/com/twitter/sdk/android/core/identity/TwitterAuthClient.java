package com.twitter.sdk.android.core.identity;

/**
 * Stand-in for Twitter Kit's sign-in client: a sign-in service that is not here. The app only
 * creates it.
 */
public class TwitterAuthClient {
}
