package com.norvevik.waveit.api.response;

/**
 * Response object for the sign up service.
 */
public class SignUpResponse {

    /**
     * The body's "result"; the app only needs the call to succeed.
     */
    private String result;
}
