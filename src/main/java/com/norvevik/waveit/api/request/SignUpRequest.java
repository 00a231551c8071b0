/*
 * Body for account creation that carries the email and password as plain JSON fields and is built
 * only through create.
 */
package com.norvevik.waveit.api.request;

public class SignUpRequest {

    private String email;
    private String password;

    private SignUpRequest() {
    }

    public static SignUpRequest create(String email, String password) {
        SignUpRequest signUpRequest = new SignUpRequest();
        signUpRequest.email = email;
        signUpRequest.password = password;
        return signUpRequest;
    }
}
