/*
 * Holds the JSON body for a service login, written with hyphenated keys for the access token and
 * its secret.
 */
package com.norvevik.waveit.api.request;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {

    @SerializedName("access-token")
    private String accessToken;
    @SerializedName("access-token-secret")
    private String accessTokenSecret;

    /**
     * Private, so instances come only from create.
     */
    private LoginRequest() {
    }

    public static LoginRequest create(String accessToken, String accessTokenSecret) {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accessToken = accessToken;
        loginRequest.accessTokenSecret = accessTokenSecret;
        return loginRequest;
    }
}
