package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's key pair: a sign-in service that is not here. It holds the key and
 * secret it is given.
 */
public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
