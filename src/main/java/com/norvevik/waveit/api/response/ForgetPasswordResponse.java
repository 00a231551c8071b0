package com.norvevik.waveit.api.response;

/**
 * Response object for the forget password service.
 */
public class ForgetPasswordResponse {

    /**
     * The body's "result"; the app only needs the call to succeed.
     */
    private String result;
}
