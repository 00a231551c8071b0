/*
 * Reacts to a refreshed Firebase instance ID token by starting RegistrationIntentService, which
 * fetches and stores the new token and subscribes to a topic.
 */
package com.norvevik.waveit.fcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = InstanceIDService.class.getName();

    @Override
    public void onTokenRefresh() {
        Log.d(TAG, "FCM onTokenRefresh Start RegistrationIntentService");
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
