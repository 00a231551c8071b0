/*
 * Tests how push messages reach the app and how their shows are filtered by distance. deliver
 * hands MessagingService.onMessageReceived a data message holding an event name and a show as
 * JSON. The first test checks that these events change the rows of a visible ShowListActivity, and
 * that a start posts a notification once the list is paused. Another test follows LaunchActivity
 * starting RegistrationIntentService, which stores the token under "user_gcm" and subscribes to
 * "general", and InstanceIDService starting registration again on refresh. Each test sets a
 * location with giveLocation first, because UIUtils.shouldShow measures distance from the last
 * fix.
 */
package com.norvevik.waveit.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.norvevik.waveit.Director;
import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.activities.LaunchActivity;
import com.norvevik.waveit.activities.ShowListActivity;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.utils.UIUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushTest extends WaveItTestCase {

    @Test
    public void messagesUpdateTheVisibleListAndANearbyStartIsNotifiedWhileHidden() throws Exception {
        // The fix matches the coordinates the shows are created at, so every show here is in
        // range.
        giveLocation(60.43, 5.36);
        bindRealtimeService();
        String name = "Push " + System.nanoTime();
        // Show a's created JSON is kept so Director.delete can remove it later.
        JsonObject deleted = Director.createShow("director-" + name, name + " a", "light_show", 60.43, 5.36, "Solid:FF0000:1");
        Director.createShow("director-" + name, name + " b", "light_show", 60.43, 5.36, "Solid:FF0000:1");
        ActivityController<ShowListActivity> controller = Robolectric.buildActivity(ShowListActivity.class).setup();
        RecyclerView rows = controller.get().findViewById(R.id.show_list);
        // The list loads on its own schedule, so the test waits for the last created show to
        // appear before sending any message.
        idleUntil(() -> names(rows).contains(name + " b"));
        MessagingService service = Robolectric.setupService(MessagingService.class);

        // Show a is read before it is deleted, so the deletion message carries its listed data.
        JsonObject a = Director.listed(name + " a");
        Director.delete(deleted);
        deliver(service, "show-deleted", a);
        JsonObject b = Director.listed(name + " b");
        // The rename exists only in the message payload, so the new name in the rows can come from
        // the message alone.
        b.addProperty("name", name + " renamed");
        deliver(service, "show-updated", b);
        idleUntil(() -> !names(rows).contains(name + " a") && names(rows).contains(name + " renamed"));
        JsonObject created = Director.createShow("director-" + name, name + " c", "light_show", 60.43, 5.36, "Solid:FF0000:1");
        deliver(service, "show-created", Director.listed(name + " c"));
        idleUntil(() -> names(rows).contains(name + " c"));

        // Pausing hides the list, the state in which a start is expected to post a notification.
        controller.pause();
        Director.action(created, "start");
        deliver(service, "show-started", Director.listed(name + " c"));
        List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // There is exactly one notification: the earlier deleted, updated and created messages
        // posted none.
        assertEquals(1, posted.size());
        assertEquals("The " + name + " c is about to start", shadowOf(posted.get(0)).getContentText().toString());
    }

    @Test
    public void launchWithoutATokenRegistersForPushAndATokenRefreshRegistersAgain() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Robolectric records started services without running them, so the registration intent is
        // taken here and run by hand below.
        Intent registration = shadowOf(launch).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // Delivers the recorded intent to a newly created service as start id 1.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(app()).getString("user_gcm", null) != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), PreferenceManager.getDefaultSharedPreferences(app()).getString("user_gcm", null));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("general"));

        InstanceIDService refresh = Robolectric.setupService(InstanceIDService.class);
        refresh.onTokenRefresh();
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(refresh).getNextStartedService().getComponent().getClassName());
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // After a token has been stored, a second launch starts no registration service.
        assertNull(shadowOf(again).getNextStartedService());
    }

    @Test
    public void onlyShowsWithin500MetresOfTheLastFixAreShown() {
        giveLocation(LATITUDE, LONGITUDE);
        // shouldShow is called only after a LaunchActivity has been set up at the given fix.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Show near = new Show();
        // One degree of latitude is about 111.2 km. So 0.0044 is about 489 m, inside 500 m, and
        // 0.0046 below is about 511 m, outside it.
        near.setLatitude(LATITUDE + 0.0044);
        near.setLongitude(LONGITUDE);
        assertTrue(UIUtils.shouldShow(near, app()));
        near.setLatitude(LATITUDE + 0.0046);
        assertFalse(UIUtils.shouldShow(near, app()));
        // A Show with no coordinates set is not shown.
        assertFalse(UIUtils.shouldShow(new Show(), app()));
    }

    /** Delivers a data message as the push service would. */
    private static void deliver(MessagingService service, String event, JsonObject show) {
        // The show goes in as its JSON text under "show", beside the event name, and the message
        // is addressed to the "general" topic.
        Map<String, String> data = new HashMap<>();
        data.put("event", event);
        data.put("show", show.toString());
        service.onMessageReceived(new RemoteMessage("/topics/general", data));
    }

    /**
     * Only rows the RecyclerView currently has attached as children are read, so names lists the
     * laid-out rows.
     */
    private static List<String> names(RecyclerView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.textViewName)).getText().toString());
        }
        return names;
    }

    @Test
    public void twoStartsNotifiedWhileHiddenEachOpenTheirOwnShow() {
        giveLocation(LATITUDE, LONGITUDE);
        // The launch activity is paused straight after setup, so both starts arrive while the app
        // is hidden.
        Robolectric.buildActivity(LaunchActivity.class).setup().pause();
        MessagingService service = Robolectric.setupService(MessagingService.class);
        // The two shows differ only in id and both sit at the fix, so both pass the distance
        // check.
        for (int id = 1; id <= 2; id++) {
            JsonObject show = new JsonObject();
            show.addProperty("id", id);
            show.addProperty("latitude", LATITUDE);
            show.addProperty("longitude", LONGITUDE);
            deliver(service, "show-started", show);
        }
        Set<Integer> opened = new HashSet<>();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            // Each notification's channel must be registered with the manager.
            assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
            assertTrue(shadowOf(posted.contentIntent).isImmutable());
            // Each notification's saved intent carries a Show under KEY_SHOW.
            Show show = shadowOf(posted.contentIntent).getSavedIntent().getParcelableExtra(ShowListActivity.KEY_SHOW);
            opened.add(show.getId());
        }
        // Two distinct ids mean the second notification did not replace or reuse the first one's
        // intent.
        assertEquals(2, opened.size());
    }
}
