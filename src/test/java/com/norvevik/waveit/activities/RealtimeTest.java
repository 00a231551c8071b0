/*
 * Checks how the show list reacts to realtime events on a show's channel, which is named "show-"
 * followed by the show id. Director creates shows and sends actions on the test server. A
 * show-started event for a show the user has joined opens its display exactly once. Other events,
 * or a start for a show not joined, only reload the list.
 */
package com.norvevik.waveit.activities;

import static com.norvevik.waveit.activities.ShowDisplayActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norvevik.waveit.Director;
import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.realtime.RealtimeMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RealtimeTest extends WaveItTestCase {

    @Test
    public void whenTheServerStartsAJoinedShowTheListOpensItsDisplayOnce() throws Exception {
        giveLocation(60.44, 5.37);
        bindRealtimeService();
        String name = "Realtime " + System.nanoTime();
        // The show is created on the test server by a separate director, with one red Solid
        // command, at the location given to the device.
        JsonObject show = Director.createShow("director-" + name, name, "light_show", 60.44, 5.37, "Solid:FF0000:1");
        String channel = "show-" + show.get("show_id").getAsString();
        ActivityController<ShowListActivity> controller = ShowDisplayActivityTest.joinThroughTheList(name);
        ShowListActivity list = controller.get();
        // Takes the display intent that the join itself opened, so the next queued intent can only
        // come from the start event.
        shadowOf(list).getNextStartedActivity();
        // the user comes back from the display that the join opened: the list binds its channels again
        controller.pause().stop().restart().resume();
        // After the list comes back it must subscribe to the show's channel again before the start
        // action is sent.
        idleUntil(() -> server.isSubscribed(channel));

        Director.action(show, "start");
        idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent display = shadowOf(list).getNextStartedActivity();
        assertEquals(ShowDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(show.get("show_id").getAsInt(), ((Show) display.getParcelableExtra(ShowDisplayActivity.KEY_SHOW)).getId());
        Thread.sleep(300); // a second delivery of the event would have arrived by now
        // Lets any late delivery run before the check that no second display was opened.
        idleUntil(() -> true);
        assertNull(shadowOf(list).peekNextStartedActivity());
    }

    @Test
    public void otherEventsReloadTheListAndAStartedShowNotJoinedOpensNothing() throws Exception {
        giveLocation(60.46, 5.39);
        bindRealtimeService();
        String name = "Events " + System.nanoTime();
        JsonObject show = Director.createShow("director-" + name, name, "light_show", 60.46, 5.39, "Solid:FF0000:1");
        ShowListActivity list = Robolectric.buildActivity(ShowListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.show_list);
        idleUntil(() -> row(rows, name) != null);
        // This second show exists only on the server until the list reloads.
        Director.createShow("director-" + name, name + " later", "light_show", 60.46, 5.39, "Solid:FF0000:1");

        String channel = "show-" + show.get("show_id").getAsString();
        // The events are delivered straight to the list. show-started for a show not joined must
        // open nothing, and show-members-updated must reload the list so the later show appears.
        list.onRealtimeMessageReceived(new RealtimeMessage(channel, "show-started", "{}"));
        list.onRealtimeMessageReceived(new RealtimeMessage(channel, "show-members-updated", "{}"));
        idleUntil(() -> row(rows, name + " later") != null);
        assertNull(shadowOf(list).peekNextStartedActivity());
    }
}
