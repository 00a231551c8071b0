/*
 * Plays shows on the display screen against the server, with Director creating, starting, stopping
 * and deleting shows. The phone joins through `joinThroughTheList`, and the display is built from
 * the intent the list started. `play` then advances the main looper in step with the wall clock
 * that the show's schedule reads, until a condition on the activity holds. Assertions look at the
 * activity's fields, background colours through `color`, the torch through `lit`, and confirmation
 * dialogs through `confirm`. One test checks `MovingAverage` and `DateUtils` directly, and `row`
 * and `joinThroughTheList` are shared with `SensorsAndLogsTest`.
 */
package com.norvevik.waveit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.norvevik.waveit.Director;
import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.models.Command;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.utils.Constants;
import com.norvevik.waveit.utils.DateUtils;
import com.norvevik.waveit.utils.MovingAverage;
import com.norvevik.waveit.utils.UserRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class ShowDisplayActivityTest extends WaveItTestCase {

    @Test
    public void joinedSpectatorSeesTheCountdownTheColoursAndTheEndWithVibration() throws Exception {
        // The phone's fix equals the show's coordinates, so the list shows it and the join is
        // accepted.
        giveLocation(60.39, 5.32);
        bindRealtimeService();
        String name = "Colours " + System.nanoTime();
        // Two commands whose colours are the ones asserted below, FF0000 and then 0000FF.
        JsonObject show = Director.createShow("director-" + name, name, "light_show", 60.39, 5.32, "Solid:FF0000:1", "Solid:0000FF:1");
        Intent display = shadowOf(joinThroughTheList(name).get()).getNextStartedActivity();
        ShowDisplayActivity activity = Robolectric.buildActivity(ShowDisplayActivity.class, display).setup().get();
        // Before the director starts, the display reports that the show has not begun.
        play(() -> activity.getString(R.string.msg_show_has_not_started).equals(activity.msgWaiting2.getText().toString()));
        // The start is sent only after this phone follows the show's topic, so the start reaches
        // it.
        idleUntil(() -> server.isSubscribed("show-" + show.get("show_id").getAsString()));

        Director.action(show, "start");
        play(() -> activity.relativeProgress.getVisibility() == View.VISIBLE);
        // The colour drawable carries full alpha, hence 0xFF in front of the command's six hex
        // digits.
        play(() -> color(activity.relativeColor) == 0xFFFF0000 && activity.relativeColor.getVisibility() == View.VISIBLE);
        play(() -> color(activity.relativeColor) == 0xFF0000FF);
        play(() -> activity.getString(R.string.msg_show_finished).equals(activity.msgWaiting2.getText().toString()));
        assertEquals(View.VISIBLE, activity.relativeDefault.getVisibility());
        // The vibrator shadow reports the length of the last vibration, 600 ms here, at the show's
        // end.
        assertEquals(600, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void flashShowSwitchesTheTorchAtTheFlashTimesUntilTheDirectorStopsIt() throws Exception {
        giveLocation(60.40, 5.33);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        bindRealtimeService();
        String name = "Flashes " + System.nanoTime();
        JsonObject show = Director.createShow("director-" + name, name, "flash_show", 60.40, 5.33, "PulseFlash::10");
        Intent display = shadowOf(joinThroughTheList(name).get()).getNextStartedActivity();
        // The show starts before the display is built, so the display opens on a running flash
        // show.
        Director.action(show, "start");

        ShowDisplayActivity activity = Robolectric.buildActivity(ShowDisplayActivity.class, display).setup().get();
        play(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(activity.params.getFlashMode()));
        // During a flash show the colour view stays black.
        assertEquals(0xFF000000, color(activity.relativeColor));
        play(() -> Camera.Parameters.FLASH_MODE_OFF.equals(activity.params.getFlashMode()));
        // The stop is sent only once this phone follows the show's topic.
        idleUntil(() -> server.isSubscribed("show-" + show.get("show_id").getAsString()));
        Director.action(show, "stop");
        play(() -> activity.getString(R.string.msg_show_finished).equals(activity.msgWaiting2.getText().toString()));
        assertEquals(600, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void ownerSharesTheLongLinkThenConfirmsTheStopWhichStopsTheShowOnTheServerAndCloses() throws Exception {
        giveLocation(60.41, 5.34);
        bindRealtimeService();
        // Creating the show under this phone's own UUID makes the phone its owner.
        String uuid = new UserRepository(app()).getUserUUID();
        String name = "Own " + System.nanoTime();
        JsonObject created = Director.createShow(uuid, name, "light_show", 60.41, 5.34, "Solid:00FF00:20");
        Director.action(created, "start");
        // The show is read back from the `myShow` listing and parsed into `Show`, so the display
        // gets the model the app itself would build.
        Show show = new Gson().fromJson(Director.call("GET", "shows/myShow?uuid=" + uuid, null).getAsJsonArray("show").get(0), Show.class);

        ShowDisplayActivity activity = Robolectric.buildActivity(ShowDisplayActivity.class,
                ShowDisplayActivity.getIntent(app(), show)).setup().get();
        // The stop button shows once the owner's display has loaded the running show.
        play(() -> activity.relativeStop.getVisibility() == View.VISIBLE);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Sharing starts a chooser; the chooser's `EXTRA_INTENT` holds the send intent whose text
        // is the link.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Constants.getLongLink(activity, show.getId()), send.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.btnStopShow).performClick();
        confirm(R.string.msg_stop_show_confirmation);
        idleUntil(activity::isFinishing);
        // Once the owner confirms the stop, the show's `start_date` on the server is 0.
        assertEquals(0, Director.listed(name).get("start_date").getAsLong());
    }

    @Test
    public void spectatorLeavesWithTheMemberTokenAndADeletedShowReturnsToTheList() throws Exception {
        giveLocation(60.42, 5.35);
        bindRealtimeService();
        String name = "Leave " + System.nanoTime();
        JsonObject show = Director.createShow("director-" + name, name, "light_show", 60.42, 5.35, "Solid:FFFF00:20");
        Intent display = shadowOf(joinThroughTheList(name).get()).getNextStartedActivity();
        // Joining subscribed this phone to the show's messaging topic.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("show-" + show.get("show_id").getAsString()));
        Director.action(show, "start");

        ShowDisplayActivity activity = Robolectric.buildActivity(ShowDisplayActivity.class, display).setup().get();
        play(() -> activity.relativeStop.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btnStopShow).performClick();
        confirm(R.string.msg_leave_show_confirmation);
        idleUntil(activity::isFinishing);
        // Leaving drops the member count to 0 and removes the topic subscription.
        assertEquals(0, Director.listed(name).get("member_number").getAsInt());
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("show-" + show.get("show_id").getAsString()));

        Director.delete(show);
        // A fresh display on the same intent, now for a deleted show, finishes and starts the show
        // list.
        ShowDisplayActivity again = Robolectric.buildActivity(ShowDisplayActivity.class, display).setup().get();
        idleUntil(again::isFinishing);
        assertEquals(ShowListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clockCorrectionAveragesQuickAnswersAndServerDatesAreReadAsUtc() throws Exception {
        // With a window of two, the first two pairs differ by 4000 and 2000 ms and average 3000.
        // The third pair has its first value 5000 ms behind the current time and leaves the
        // average at 3000. The fourth differs by 0 and pushes out the 4000, giving (2000 + 0) / 2
        // = 1000.
        MovingAverage average = new MovingAverage(2);
        long sent = MovingAverage.getCurrentTime();
        average.analyzeAdd(sent, sent - 4000);
        average.analyzeAdd(sent, sent - 2000);
        assertEquals(3000, average.getAverage(), 100);
        average.analyzeAdd(sent - 5000, sent);
        assertEquals(3000, average.getAverage(), 100);
        average.analyzeAdd(sent, sent);
        assertEquals(1000, average.getAverage(), 100);

        TimeZone zone = TimeZone.getDefault();
        // A default zone with daylight saving makes any local-time reading of a server date differ
        // from UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Truncated to whole seconds because the format has no milliseconds, so the round trip
            // can be exact.
            long start = System.currentTimeMillis() / 1000 * 1000;
            assertEquals(start, DateUtils.getDateByString(utc.format(new Date(start))).getTime());
            // Text that is not a date gives the current time, within a second.
            assertEquals(System.currentTimeMillis(), DateUtils.getDateByString("soon").getTime(), 1000);
            // a date on the other side of a daylight-saving change from now
            String other = TimeZone.getDefault().inDaylightTime(new Date(start)) ? "2030-01-15T12:00:00" : "2030-07-15T12:00:00";
            assertEquals(utc.parse(other).getTime(), DateUtils.getDateByString(other).getTime());
        } finally {
            // Restores the default zone so later tests run in the zone they started with.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void commandsThatCannotBeHadShowTheErrorDialog() throws Exception {
        giveLocation(60.42, 5.35);
        bindRealtimeService();
        // No show on the server has id `Integer.MAX_VALUE`, so asking for its commands fails.
        Show unknown = new Show(Integer.MAX_VALUE, "Unknown", 0);
        Robolectric.buildActivity(ShowDisplayActivity.class, ShowDisplayActivity.getIntent(app(), unknown)).setup();
        // Waits for a dialog that has a title view; the app's error dialog is recognised that way.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        assertEquals(app().getString(R.string.title_error_unknown),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aFlashShowBackFromTheBackgroundLightsTheTorchAgain() throws Exception {
        giveLocation(60.43, 5.36);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        bindRealtimeService();
        String name = "Background " + System.nanoTime();
        JsonObject show = Director.createShow("director-" + name, name, "flash_show", 60.43, 5.36, "SolidFlash::10");
        Intent display = shadowOf(joinThroughTheList(name).get()).getNextStartedActivity();
        Director.action(show, "start");
        ActivityController<ShowDisplayActivity> controller = Robolectric.buildActivity(ShowDisplayActivity.class, display).setup();
        ShowDisplayActivity activity = controller.get();
        play(() -> lit(activity));
        // A full trip to the background and back; the torch has to be lit again afterwards.
        controller.pause().stop().restart().start().resume();
        play(() -> lit(activity));
    }

    @Test
    public void joiningMidCommandPlaysWhatIsLeftOfItAndJoiningAfterTheLastCommandEndsTheShow() throws Exception {
        giveLocation(60.44, 5.37);
        bindRealtimeService();
        ShowDisplayActivity activity = Robolectric.buildActivity(ShowDisplayActivity.class,
                ShowDisplayActivity.getIntent(app(), new Show(Integer.MAX_VALUE, "Late", 0))).setup().get();
        // Two one-second fades, each a single colour, followed by a 0.01 s end command.
        String json = "[{\"command_id\":1,\"type\":\"ColorFade\",\"color1\":\"FF00FF\",\"color2\":\"FF00FF\",\"duration\":1},"
                + "{\"command_id\":2,\"type\":\"ColorFade\",\"color1\":\"00FFFF\",\"color2\":\"00FFFF\",\"duration\":1},"
                + "{\"command_id\":3,\"type\":\"EndShow\",\"duration\":0.01}]";
        // What a commands response does with a schedule that began half a second before this phone joined.
        activity.prepareCommands(MovingAverage.getCurrentTime() - 500, new Gson().<ArrayList<Command>>fromJson(json, new TypeToken<ArrayList<Command>>() {}.getType()));
        // `countDown` starts playing the prepared schedule.
        activity.countDown();
        // Half a second in, the first command is still running, so its colour shows.
        play(() -> color(activity.relativeColor) == 0xFFFF00FF);

        ShowDisplayActivity late = Robolectric.buildActivity(ShowDisplayActivity.class,
                ShowDisplayActivity.getIntent(app(), new Show(Integer.MAX_VALUE, "Later", 0))).setup().get();
        // Five seconds in is past the 2.01 seconds that all three commands take, so the display
        // goes straight to the finished message.
        late.prepareCommands(MovingAverage.getCurrentTime() - 5000, new Gson().<ArrayList<Command>>fromJson(json, new TypeToken<ArrayList<Command>>() {}.getType()));
        late.countDown();
        play(() -> late.getString(R.string.msg_show_finished).equals(late.msgWaiting2.getText().toString()));
    }

    /** Taps the positive button of the app's confirmation dialog after checking its message. */
    private static void confirm(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's own message view must carry the expected text before the positive button is
        // tapped.
        assertEquals(app().getString(message), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.btnPositive).performClick();
    }

    /** Opens the show list and taps the Join badge of the named show; the list then opens the display. */
    static ActivityController<ShowListActivity> joinThroughTheList(String name) throws Exception {
        ActivityController<ShowListActivity> controller = Robolectric.buildActivity(ShowListActivity.class).setup();
        RecyclerView rows = controller.get().findViewById(R.id.show_list);
        // The list loads asynchronously, so the row is waited for before it is tapped.
        idleUntil(() -> row(rows, name) != null);
        row(rows, name).findViewById(R.id.backgroundJoin).performClick();
        // Peeks instead of taking the intent, so callers can still read it with
        // `getNextStartedActivity`.
        idleUntil(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        return controller;
    }

    /**
     * Only rows currently laid out as children are scanned. It gives null when no visible row has
     * the name, which callers use both to wait and to assert absence.
     */
    static View row(RecyclerView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.textViewName);
            if (name.equals(text.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the camera the display holds is lit: the torch runs through the camera's preview. */
    private static boolean lit(ShowDisplayActivity activity) throws Exception {
        // The display's `camera` field is read by reflection.
        Field field = ShowDisplayActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(activity);
        // Lit means a camera exists, its preview is running and its flash mode is torch; any one
        // missing reads as unlit.
        return camera != null && shadowOf(camera).isPreviewing()
                && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    private static int color(View view) {
        // Backgrounds that are not plain colours read as 0, which matches none of the asserted
        // colours.
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    }

    /** Lets the show play: the looper's clock follows the wall clock that the show's schedule reads. */
    private static void play(Callable<Boolean> condition) throws Exception {
        long start = System.currentTimeMillis();
        long last = start;
        while (!condition.call()) {
            // Fails once 20 seconds of wall time have passed without the condition.
            assertTrue("condition not met in time", last - start < 20000);
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // The looper advances by exactly the wall time that passed, so its timers fire when
            // the wall-clock schedule expects them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
