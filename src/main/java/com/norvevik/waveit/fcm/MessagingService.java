/*
 * Handles incoming push messages that describe show events. onMessageReceived passes each message
 * with a data payload to handleNow, which reads a Show from the show entry and the change kind
 * from the event entry. While the app is visible, it tells the current ShowListActivity to reload
 * the list, remove a show or rename one; otherwise it only logs, except for a started show
 * accepted by UIUtils.shouldShow, which sendNotification turns into a system notification that
 * opens ShowListActivity for that show.
 */
package com.norvevik.waveit.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norvevik.waveit.R;
import com.norvevik.waveit.activities.ShowListActivity;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.UIUtils;
import com.norvevik.waveit.utils.Constants;

import java.util.Random;

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = MessagingService.class.getName();
    /**
     * Shared by the builder and the channel created in sendNotification; both must use the same id
     * for the notification to appear on Android 8 and later.
     */
    private static final String CHANNEL_ID = "shows";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only messages with a non-empty data map reach handleNow; others end after this log line.
        Log.d(TAG, " FCM From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, " FCM Message data payload: " + remoteMessage.getData());
            handleNow(remoteMessage);
        }
    }

    private void handleNow(RemoteMessage remoteMessage) {
        // The show entry of the data map is parsed with default Gson settings into the Show that
        // every branch below passes on.
        Gson gson = new GsonBuilder().create();
        Show changeShow = gson.fromJson(remoteMessage.getData().get("show"), Show.class);
        // Only feeds the log line at the end of the visible branch.
        String event = "Show started";
        if (MainApplication.isApplicationVisible()) {
            //activity visible - update UI according to event
            switch (remoteMessage.getData().get("event")) {
                case Constants.EVENT_SHOW_DELETED:
                    event = "Show deleted";
                    // Each case acts only when UIUtils.shouldShow accepts the show and the
                    // foreground activity is a ShowListActivity, which the instanceof test checks
                    // before the cast.
                    if (UIUtils.shouldShow(changeShow, this) && MainApplication.getCurrentActivity() instanceof ShowListActivity)
                        ((ShowListActivity) MainApplication.getCurrentActivity()).deleteShow(changeShow);

                    break;
                // Member changes, started shows and created shows reload the whole list, whereas a
                // deleted or updated show is passed on alone.
                case Constants.EVENT_SHOW_MEMBERS:
                    event = "Show members updated";
                    if (UIUtils.shouldShow(changeShow, this) && MainApplication.getCurrentActivity() instanceof ShowListActivity)
                        ((ShowListActivity) MainApplication.getCurrentActivity()).loadShows();
                    break;
                case Constants.EVENT_SHOW_UPDATED:
                    event = "Show updated";
                    if (UIUtils.shouldShow(changeShow, this) && MainApplication.getCurrentActivity() instanceof ShowListActivity)
                        ((ShowListActivity) MainApplication.getCurrentActivity()).updateShowName(changeShow);
                    break;
                case Constants.EVENT_SHOW_STARTED:
                    event = "Show started";
                    if (UIUtils.shouldShow(changeShow, this) && MainApplication.getCurrentActivity() instanceof ShowListActivity)
                        ((ShowListActivity) MainApplication.getCurrentActivity()).loadShows();
                    break;
                // Any event value not listed above also lands here and is treated as a created
                // show.
                case Constants.EVENT_SHOW_CREATED:
                default:
                    event = "Show created";
                    if (UIUtils.shouldShow(changeShow, this) && MainApplication.getCurrentActivity() instanceof ShowListActivity)
                        ((ShowListActivity) MainApplication.getCurrentActivity()).loadShows();
                    break;
            }
            Log.d(TAG, "FCM Event visible: " + event);

        } else {
            //activity not visible - create notification about the event
            String notificationMessage = "Show started";
            // Built for every event, but only the started case hands it to sendNotification.
            Intent newIntent = ShowListActivity.getIntent(this, changeShow);


            // In the background only a started show can post a notification; the other cases just
            // pick the text that is logged.
            switch (remoteMessage.getData().get("event")) {
                case Constants.EVENT_SHOW_DELETED:
                    notificationMessage = "Show deleted";
                    break;
                case Constants.EVENT_SHOW_MEMBERS:
                    notificationMessage = "Show members updated";
                    break;
                case Constants.EVENT_SHOW_UPDATED:
                    notificationMessage = "Show updated";
                    break;
                case Constants.EVENT_SHOW_STARTED:
                    if (UIUtils.shouldShow(changeShow, this)) {
                        // A null or empty name keeps the plain Show started text; a show named
                        // Finale gives The Finale is about to start.
                        if (changeShow.getShowName() != null && !changeShow.getShowName().isEmpty())
                            notificationMessage = "The " + changeShow.getShowName() + " is about to start";
                        sendNotification(notificationMessage, newIntent);
                    } else {
                        // Shows that UIUtils.shouldShow rejects get no notification.
                        Log.d(TAG, "FCM not show, too far");
                    }
                    break;
                case Constants.EVENT_SHOW_CREATED:
                default:
                    notificationMessage = "Show created";
                    break;
            }
            Log.d(TAG, "FCM Event: " + notificationMessage);

        }
    }

    /**
     * Posts one notification that opens the given intent when tapped.
     */
    private void sendNotification(String messageBody, Intent intent) {

        Random rand = new Random();
        // One random id serves as both the request code and the notification id, so each
        // notification keeps its own pending intent and show. FLAG_ONE_SHOT lets the pending intent
        // be used only once; Android 12 and later need it marked immutable.
        int id = rand.nextInt();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // Android 8 and later take the sound from the channel settings, so this sound applies on
        // older versions.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification once tapped; the small icon depends on the Android
        // version through getNotificationIcon.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_push_notification_new))
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager  notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 on, a notification shows only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling this again for an existing channel id does not replace the user's settings
            // for that channel.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Android 5.0 and later get ic_notif; older versions get the same full image used as the large
     * icon.
     */
    public int getNotificationIcon() {
        boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return whiteIcon ? R.drawable.ic_notif : R.drawable.ic_push_notification_new;
    }
}
