package com.norvevik.waveit.api;

import com.norvevik.waveit.api.request.LoginRequest;
import com.norvevik.waveit.api.request.SignUpRequest;
import com.norvevik.waveit.api.response.IdentifyServiceResponse;
import com.norvevik.waveit.api.response.LoginServicesResponse;
import com.norvevik.waveit.api.response.SignUpResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Requests for Authentication process:
 * Login, SignUp, Social Login
 **/

public interface AuthenticationApi {

    // login with service
    @POST("auth/{service}/identify")
    Observable<IdentifyServiceResponse> serviceAuthenticate(@Path("service") String service, @Body LoginRequest loginRequest);

    // get login services
    @GET("auth/services")
    Observable<LoginServicesResponse> getAuthProviders();

    // end session
    @POST("auth/logout")
    Observable<LoginServicesResponse> endSession(@Header("X-Auth-Token") String token);

    // service callback
    @GET("auth/{service}/callback")
    Observable<LoginServicesResponse> serviceCallback(@Path("service") String service);

    // Sign Up
    @POST("user/")
    Observable<SignUpResponse> signUp(@Body SignUpRequest signUpRequest);
}
