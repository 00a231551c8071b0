/*
 * Keeps the user's identity, tokens, session id, launch counter and last location in one private
 * SharedPreferences file. Each call opens the preferences by name and commits with apply(), which
 * writes to disk asynchronously. No state is cached in the object.
 */
package com.norvevik.waveit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.UUID;

public class UserRepository {

    private static final String USER_REPO = "user_repo";
    private static final String USER_UUID = "user_uuid";
    private static final String USER_SESSION_ID = "user_session_id";

    private static final String USER_ADMIN_TOKEN = "user_admin";
    private static final String USER_MEMBER_TOKEN = "user_member";
    private static final String USER_FIRST_LAUNCH = "user_first_launch";
    private static final String USER_LATITUDE = "user_latitude";
    private static final String USER_LONGITUDE = "user_longitude";


    private final Context context;

    public UserRepository(Context context) {
        this.context = context;
    }


    public void storeUser() {
        String uuid = context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).getString(USER_UUID, null);
        if (uuid == null) {
            // The first run only creates the UUID and leaves the counter at 0. Later runs count
            // up: the second launch stores 1, the third stores 2.
            context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).edit().putString(USER_UUID, UUID.randomUUID().toString()).apply();

        } else {
            int prev = context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).getInt(USER_FIRST_LAUNCH, 0);
            context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).edit().putInt(USER_FIRST_LAUNCH, prev + 1).apply();


        }
    }


    public void storeAdminToken(String token) {
        context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).edit().putString(USER_ADMIN_TOKEN, token).apply();
    }


    public void storeMemberToken(String token) {
        context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).edit().putString(USER_MEMBER_TOKEN, token).apply();
    }

    public void storeSessionId(String token) {
        context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).edit().putString(USER_SESSION_ID, token).apply();
    }

    public String getUserUUID() {
        return context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).getString(USER_UUID, null);
    }

    public String getUserAdminToken() {
        return context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).getString(USER_ADMIN_TOKEN, null);
    }

    public String getUserMemberToken() {
        return context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).getString(USER_MEMBER_TOKEN, null);
    }

    public String getUserSessionId() {
        return context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).getString(USER_SESSION_ID, null);
    }


    public boolean isFirstLaunch() {
        int prev = context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).getInt(USER_FIRST_LAUNCH, 0);
        // Stays true until storeUser has run on a second launch, because the first launch does not
        // touch the counter.
        return prev == 0;
    }

    public int getCountLaunch() {
        // Reading has a side effect: the stored counter goes up by one and the value from before
        // the increment is returned.
        int prev = context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).getInt(USER_FIRST_LAUNCH, 0);
        context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).edit().putInt(USER_FIRST_LAUNCH, prev + 1).apply();
        return prev;
    }

    public void clear() {
        // Writing null drops the UUID, so the next storeUser treats the device as new and creates
        // a fresh UUID.
        context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE).edit().putString(USER_UUID, null).apply();
    }

    public String getLogString() {
        String result = "";
        try {
            // getUserUUID may return null, which string concatenation renders as "null".
            result += " UserId is " + getUserUUID() + "\n";
        }catch (Exception e){

        }
        return result;
    }

    public void storeLastKnownLocation(double latitude, double longitude) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE);
        // Coordinates are stored as floats, which carry fewer significant digits than double.
        sharedPreferences.edit().putFloat(USER_LATITUDE, (float) latitude).apply();
        sharedPreferences.edit().putFloat(USER_LONGITUDE, (float) longitude).apply();
    }

    public Location getLastKnownLocation() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_REPO, Context.MODE_PRIVATE);
        Location location = new Location("user location");
        // Both coordinates default to 0 when nothing has been stored.
        location.setLatitude(sharedPreferences.getFloat(USER_LATITUDE, 0));
        location.setLongitude(sharedPreferences.getFloat(USER_LONGITUDE, 0));
        return location;
    }
}
