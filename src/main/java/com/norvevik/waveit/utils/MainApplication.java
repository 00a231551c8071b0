/*
 * Application object that sets up shared services when the process starts and holds app-wide UI
 * state. onCreate starts analytics and the social and crash SDKs, bumps the stored launch count
 * through UserRepository, builds one OkHttp client and one Retrofit, creates the three API
 * interfaces from it, and starts a background network-time sync. Other code reaches these through
 * getInstance() and the getters, which return null until onCreate has run. Static fields record
 * whether an activity is in the foreground and which activity last reported itself.
 */
package com.norvevik.waveit.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.instacart.library.truetime.TrueTimeRx;
import com.norvevik.waveit.BuildConfig;
import com.norvevik.waveit.api.AuthenticationApi;
import com.norvevik.waveit.api.GetsApi;
import com.norvevik.waveit.api.TransactionsApi;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance() returns null before the Application has been created.
     */
    private static MainApplication mInstance;
    private Handler mainThreadHandler;
    private GetsApi getsApi;
    private AuthenticationApi authenticationApi;
    private TransactionsApi transactionsApi;
    /**
     * Process-wide clock-offset averager over the last 5 samples. It is built at class load and
     * does not depend on onCreate.
     */
    public static MovingAverage systemCorrectionFactor = new MovingAverage(5);
    private UserRepository userRepository;

    // XORs each value with the key characters, cycling through the key
    private static String decrypt(int[] keyArray, String keyString) {
        char[] key = keyString.toCharArray();
        StringBuilder decKey = new StringBuilder();

        for (int i = 0; i < keyArray.length; i++)
            decKey.append((char) (keyArray[i] ^ key[i % key.length]));
        return decKey.toString();
    }

    private Retrofit mRetrofit;
    private OkHttpClient mHttpClient;

    private FirebaseAnalytics mFirebaseAnalytics;


    public MainApplication() {
        // Bound to the main looper, so runnables posted here run on the UI thread whatever thread
        // posts them.
        mainThreadHandler = new Handler(Looper.getMainLooper());

    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the SDK and API setup below, so getInstance() already works while that setup
        // runs.
        mInstance = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseApp.initializeApp(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        TwitterAuthConfig authConfig =
                new TwitterAuthConfig(
                        decrypt(BuildConfig.twitterKey, ""),
                        decrypt(BuildConfig.twitterSecret, ""));

        Fabric.with(this, new Twitter(authConfig), new Crashlytics());

        userRepository = new UserRepository(getApplicationContext());
        // Runs on every process start: the first run creates the user UUID and later runs add one
        // to the launch counter.
        userRepository.storeUser();

        // Reset to true on each process start; setStartShow can change it afterwards.
        startShow = true;
        // One client with 30-second connect, write and read timeouts. Full request and response
        // bodies are logged only in debug builds.
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor()
                        .setLevel(BuildConfig.DEBUG
                                ? HttpLoggingInterceptor.Level.BODY
                                : HttpLoggingInterceptor.Level.NONE))
                .build();
        mRetrofit = new Retrofit.Builder()
                .client(mHttpClient)
                .baseUrl(System.getProperty("waveit.api.url", "https://dev.service.example/"))
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // All three API interfaces share this Retrofit, so they use the same client, base URL,
        // call adapter and Gson converter.
        getsApi = mRetrofit.create(GetsApi.class);
        authenticationApi = mRetrofit.create(AuthenticationApi.class);
        transactionsApi = mRetrofit.create(TransactionsApi.class);


        // Syncs with the NTP host from "waveit.ntp.host" on the IO scheduler.
        // MovingAverage.getCurrentTime reads TrueTimeRx.now(), so it relies on this sync. A
        // failure is only printed and is not retried here.
        TrueTimeRx.build()
                .initializeRx(System.getProperty("waveit.ntp.host", "time.google.com"))
                .subscribeOn(Schedulers.io())
                .subscribe(date -> {
                            Log.v("", "TrueTime was initialized and we have a time: " + date);
                        },
                        throwable -> {
                            throwable.printStackTrace();
                        });

    }

    public static synchronized MainApplication getInstance() {
        return mInstance;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.setConnectivityReceiverListener(listener);
    }


    public AuthenticationApi getAuthenticationApi() {
        return authenticationApi;
    }

    public TransactionsApi getTransactionsApi() {
        return transactionsApi;
    }

    public GetsApi getGetsApi() {
        return getsApi;
    }

    @Override
    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }
    /**
     * Activities set this through activityResumed and activityPaused. When one activity hands over
     * to another, the old one pauses before the new one resumes, so the flag ends up true.
     */
    private static boolean applicationVisible;
    private static String currentlyVisible;
    private static boolean startShow;
    /**
     * Set together with currentlyVisible by setCurrentlyVisible and returned as is by
     * getCurrentActivity.
     */
    private static Activity currentActivity;

    public static boolean isApplicationVisible() {
        return applicationVisible;
    }

    public static void activityResumed() {
        applicationVisible = true;
    }

    public static void activityPaused() {
        applicationVisible = false;
    }

    public static String getCurrentlyVisible() {
        return currentlyVisible;
    }

    public static void setCurrentlyVisible(String currentlyVisible, Activity activity) {
        MainApplication.currentlyVisible = currentlyVisible;
        MainApplication.currentActivity = activity;
    }

    public static boolean isStartShow() {
        return startShow;
    }

    public static void setStartShow(boolean startShow) {
        MainApplication.startShow = startShow;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public void logAnalyticsEvent(String s) {
        Log.w("Main Application", "logEvent: " + s);
        // Sends the event name with an empty parameter Bundle. It needs onCreate to have run,
        // because mFirebaseAnalytics is set there.
        mFirebaseAnalytics.logEvent(s, new Bundle());
    }
}
