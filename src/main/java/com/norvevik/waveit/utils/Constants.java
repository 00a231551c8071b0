/*
 * Holds app-wide values: request codes shared by activity results and permission requests,
 * realtime event names, sensor type and attribute keys, and analytics event names. Two helpers
 * build a share message for a show and launch the system share chooser, logging the share to
 * analytics.
 */
package com.norvevik.waveit.utils;

import android.app.Activity;
import android.content.Intent;

import com.norvevik.waveit.R;

public class Constants {

    /**
     * The private constructor keeps this class static-only.
     */
    private Constants(){

    }

    public static final String REALTIME_SHOW_PREFIX = "show-";

    /**
     * Request code for the discoverable prompt started by BluetoothUtils.discoverable.
     */
    public static final int SHOW_DETAIL_BLUETOOTH_VISIBLE = 5;

    public static final String TIME_UNIT = "s";

    public static final String USER_GCM_TOKEN = "user_gcm";
    public static final long MAX_TIME_REQUEST = 1000;

    public static final int INTRODUCTION_REQUEST_CODE = 6;
    public static final int REQUEST_LOCATION = 8;
    /**
     * BluetoothUtils uses this code for the location permission request and
     * BLUETOOTH_REQUEST_ENABLE for the enable-Bluetooth screen.
     */
    public static final int REQUEST_BLUETOOTH = 9;
    public static final int REQUEST_CAMERA = 10;
    public static final int REQUEST_SHOW_LOCATION_ACTIVITY = 12;
    public static final int REQUEST_GPS_SETTINGS = 13;
    public static final int REQUEST_DISPLAY_SHOW_ACTIVITY = 14;
    public static final int SIGN_UP_REQUEST_CODE = 14;
    public static final int FORGET_PASSWORD_REQUEST_CODE = 15;
    public static final int REQUEST_SETTINGS_INTERNET = 16;
    public static final int SHOW_LIST_REQUEST_CODE = 0;
    public static final int REQUEST_CODE_DETAIL_SHOW = 17;
    public static final int REQUEST_CODE_SHARE = 18;

    public static final int BLUETOOTH_REQUEST_ENABLE = 4;

    public static final String EVENT_SHOW_LIST = "show_list";
    public static final String EVENT_SHOW_UPDATED = "show-updated";
    public static final String EVENT_SHOW_CREATED = "show-created";
    public static final String EVENT_SHOW_STARTED = "show-started";
    public static final String EVENT_SHOW_STOPPED = "show-stopped";
    public static final String EVENT_SHOW_DELETED = "show-deleted";
    public static final String EVENT_SHOW_MEMBERS = "show-members-updated";

    public static final long MIN_OFFSET = 60000;

    /**
     * The attribute key arrays are read by index; BluetoothUtils stores the MAC address under
     * BLUETOOTH_ATTRIBUTES[0], so reordering changes which key is written.
     */
    public static final String[] GPS_ATTRIBUTES = {"latitude", "longitude", "altitude", "horizontal_accuracy", "vertical_accuracy"};
    public static final String[] BLUETOOTH_ATTRIBUTES = {"mac_address", "rssi", "devices"};

    /**
     * Sensor type passed to the Sensor constructor in BluetoothUtils.
     */
    public static final String SENSOR_BLUETOOTH = "bluetooth";
    public static final String SENSOR_GPS = "gps";
    public static final long RETRY_COUNT = 3;
    public static final String ANALYTICS_CREATE = "create_show";
    public static final String ANALYTICS_JOIN = "join_show";
    public static final String ANALYTICS_START = "start_show";
    public static final String ANALYTICS_STOP = "stop_show";
    public static final String ANALYTICS_LEAVE = "leave_show";
    public static final String ANALYTICS_DELETE = "delete_show";
    public static final String ANALYTICS_EDIT = "update_show";
    /**
     * Private, so only executeShareActions logs it.
     */
    private static final String ANALYTICS_SHARE = "share_show";

    public static final String ANALYTICS_SHOW_COMPLETED = "complete_watch_show";
    public static final long DELAY_TO_VERIFY_SETTINGS_CHANGE = 4000;
    public static final String SUCCESS_API_CALL = "Success";

    /**
     * Appends a link to the localized share text with showId as the id query parameter; for showId
     * 42 the link contains id=42.
     */
    public static String getLongLink(Activity activity, int showId){
        return activity.getString(R.string.msg_share_show) +
                " https://share.example/?link=https://dev.app.example/join/?id="
                + String.valueOf(showId) + "&apn=com.norvevik.waveit&isi=YOUR_APP_STORE_ID&ibi=ms.WaveIt";

    }

    /**
     * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public static void executeShareActions(String url, Activity activity) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // With a null activity nothing is logged or launched; otherwise its Application must be a
        // MainApplication, or the cast throws ClassCastException.
        if(activity != null){
            ((MainApplication)activity.getApplication()).logAnalyticsEvent(ANALYTICS_SHARE);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                    activity.getString(R.string.title_subject_share_show));
            // The chooser result returns to the activity under REQUEST_CODE_SHARE.
            activity.startActivityForResult(
                    Intent.createChooser(sendIntent, activity.getString(R.string.title_share_show)),
                    REQUEST_CODE_SHARE);
        }
    }
}
