/*
 * Fetches the current Firebase instance ID token, saves it in the default shared preferences under
 * Constants.USER_GCM_TOKEN and subscribes the device to the general topic. As an IntentService it
 * runs onHandleIntent on a worker thread, one intent at a time.
 */
package com.norvevik.waveit.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norvevik.waveit.utils.Constants;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = RegistrationIntentService.class.getName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.d(TAG, "FCM get Token ");
            String token = FirebaseInstanceId.getInstance().getToken();
            RegistrationToken(token);
        } catch (Exception e) {
            Log.d(TAG, "FCM Failed to complete token refresh", e);
        }
    }


    private void RegistrationToken(String token) {
        SharedPreferences.Editor edit  = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString(Constants.USER_GCM_TOKEN, token);
        edit.apply();
        Log.d(TAG, "FCM Token saved");
        FirebaseMessaging.getInstance().subscribeToTopic("general");
    }


}
