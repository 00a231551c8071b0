/*
 * Drives the screen that names, locates, previews, saves, shares, deletes and starts a composed
 * show, using the real activity against the test server. Each test builds a show with composed,
 * launches the detail screen through open, presses its buttons or menu items with tap or
 * clickMenuItem, and then checks three things: the result intent (read by result), the next
 * started activity, and the server's copy found by myShow. The controller and activity fields
 * always hold the most recently opened screen, so a test that calls open again leaves the earlier
 * instance behind. Dialog checks go through dialogTitle and tapDialog, which are shared with
 * CreateShowActivityTest.
 */
package com.norvevik.waveit.activities;

import static com.norvevik.waveit.activities.CreateShowActivityTest.dialogTitle;
import static com.norvevik.waveit.activities.CreateShowActivityTest.myShow;
import static com.norvevik.waveit.activities.CreateShowActivityTest.runUntil;
import static com.norvevik.waveit.activities.CreateShowActivityTest.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.models.DirectorCommand;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.utils.Constants;
import com.norvevik.waveit.utils.UserRepository;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

public class DetailShowActivityTest extends WaveItTestCase {

    /**
     * Replaced on every open call; aPreviewPlayingWhenTheScreenIsDestroyedRunsNoFurtherCommand
     * uses it to drive the screen through pause, stop and destroy.
     */
    private ActivityController<DetailShowActivity> controller;
    private DetailShowActivity activity;

    /**
     * Runs before every test, so each one starts with the realtime service bound and a user stored
     * by UserRepository.
     */
    @Before
    public void user() {
        bindRealtimeService();
        new UserRepository(app()).storeUser();
    }

    /** A show as the editor's Next hands it over: one red moment, not yet saved. */
    private static Show composed(int seconds, int repeat) {
        Show show = new Show();
        show.setType("light_show");
        show.setRepeatEffects(repeat);
        show.setCommandsList(new ArrayList<>(Collections.singletonList(new DirectorCommand("FF0000", seconds, "", "Solid"))));
        return show;
    }

    private void open(Show show, String name) {
        // setup takes the activity through create, start and resume. Idling the main looper
        // afterwards runs the work it posted before the test looks at views; a null name leaves
        // the name field as the screen filled it.
        controller = Robolectric.buildActivity(DetailShowActivity.class, DetailShowActivity.getIntent(app(), show)).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        if (name != null) {
            ((EditText) activity.findViewById(R.id.editTextNameShow)).setText(name);
        }
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets handlers and dialogs posted by the click appear before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Show result() {
        // This only holds a show once the activity has set a result, so callers first wait for
        // isFinishing.
        return shadowOf(activity).getResultIntent().getParcelableExtra(DetailShowActivity.ARG_SHOW);
    }

    @Test
    public void aComposedShowIsNamedLocatedPreviewedSavedAndStarted() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        // The nanoTime suffix gives each run a name that no earlier show has. That way myShow
        // finds this test's show only, and the duplicate-name case below is caused by this test
        // alone.
        String name = "Detail " + System.nanoTime();
        Show composed = composed(2, 1);
        // With a red moment of 2 s and then a blue one, the preview check further down can wait
        // for blue to replace red.
        composed.getCommandsList().add(new DirectorCommand("0000FF", 2, "", "Solid"));
        open(composed, name);
        // With a device fix given and no coordinates on the show, the location button reads as the
        // current location.
        assertEquals(activity.getString(R.string.label_current_location),
                ((TextView) activity.findViewById(R.id.btnLocation)).getText().toString());

        tap(R.id.btnLocation);
        Intent picking = shadowOf(activity).getNextStartedActivity();
        ShowLocationActivity location = Robolectric.buildActivity(ShowLocationActivity.class, picking).setup().get();
        assertEquals(String.valueOf(LATITUDE), ((EditText) location.findViewById(R.id.input_latitude)).getText().toString());
        EditText longitude = location.findViewById(R.id.input_longitude);
        // A non-numeric longitude must keep the picker open and put the invalid-coordinate error
        // on that field.
        longitude.setText("east");
        location.findViewById(R.id.btn_save_location).performClick();
        assertFalse(location.isFinishing());
        assertEquals(activity.getString(R.string.msg_error_invalid_coordinate), longitude.getError().toString());
        longitude.setText(String.valueOf(LONGITUDE));
        ((EditText) location.findViewById(R.id.input_latitude)).setText("59.92");
        location.findViewById(R.id.btn_save_location).performClick();
        assertTrue(location.isFinishing());
        // Hands the picker's result back to the detail screen as though the user had returned, and
        // the button then switches to the custom-location label.
        shadowOf(activity).receiveResult(picking, Activity.RESULT_OK, shadowOf(location).getResultIntent());
        assertEquals(activity.getString(R.string.label_custom_location),
                ((TextView) activity.findViewById(R.id.btnLocation)).getText().toString());

        tap(R.id.btnPlayPreview);
        // 0xFF0000FF is opaque "0000FF", the second command, so the first cell turning this colour
        // proves the preview played past the red moment.
        runUntil(() -> ((ColorDrawable) activity.cellSecondViews.get(0).getBackground()).getColor() == 0xFF0000FF);
        tap(R.id.btnStop);

        tap(R.id.btnStartShow);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent display = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowDisplayActivity.class.getName(), display.getComponent().getClassName());
        Show started = myShow(name);
        // 59.92 is the value typed into the picker, not LATITUDE, so the server's show carries the
        // picked location.
        assertEquals(59.92, started.getLatitude(), 1e-9);
        assertNotEquals(0, started.getStartDate());
        // The display screen is given the same saved show, matched by its admin token.
        assertEquals(started.getAdminToken(), ((Show) display.getParcelableExtra(ShowDisplayActivity.KEY_SHOW)).getAdminToken());
    }

    @Test
    public void saveCreatesTheShowWithItsAdminTokenEditRenamesItAndADuplicateNameGetsItsDialog() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        String name = "Saved " + System.nanoTime();
        // Edit on an unsaved show creates it; the returned show must carry the server's id and
        // admin token.
        open(composed(3, 2), name);
        tap(R.id.btnEdit);
        idleUntil(() -> activity.isFinishing());
        Show saved = result();
        assertEquals(myShow(name).getId(), saved.getId());
        assertEquals(myShow(name).getAdminToken(), saved.getAdminToken());

        // Reopening the saved show under a new name and pressing Edit renames it on the server,
        // keeping its id, instead of creating a second show.
        open(saved, name + " renamed");
        tap(R.id.btnEdit);
        idleUntil(() -> activity.isFinishing());
        assertNull(myShow(name));
        assertEquals(saved.getId(), myShow(name + " renamed").getId());

        // This is a new show whose name the renamed one already holds, so saving must raise the
        // create-error dialog and leave the screen open.
        open(composed(3, 1), name + " renamed");
        tap(R.id.btnEdit);
        idleUntil(() -> activity.getString(R.string.title_error_create_show).equals(dialogTitle()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareSavesTheShowAndSendsTheLongLinkWhenTheShortLinkServiceCannotBeReached() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        String name = "Shared " + System.nanoTime();
        open(composed(3, 1), name);
        // Share first saves the show. The chooser's wrapped send intent must then carry the long
        // link built from the id that the server gave this name.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Constants.getLongLink(activity, myShow(name).getId()), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAsksDeletesAndGoesBackToTheListWhileResetSavesAndEmpties() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        String name = "Deleted " + System.nanoTime();
        open(composed(3, 1), name);
        // The delete item stays hidden while the show has not been saved.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        idleUntil(() -> activity.isFinishing());
        // A reset returns id -2 and still saves the show; the delete path below returns -1.
        assertEquals(-2, result().getId());
        assertTrue(myShow(name) != null);

        // Opening the server's copy, which has an id, makes delete visible; confirming the dialog
        // removes the show and returns id -1.
        open(myShow(name), null);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertEquals(activity.getString(R.string.title_delete_show), dialogTitle());
        tapDialog(R.id.btnPositive);
        idleUntil(() -> activity.isFinishing());
        assertEquals(-1, result().getId());
        assertNull(myShow(name));
    }

    @Test
    public void aShowWithoutNameOrLocationOrTooLongGetsItsDialogAndSendsNothing() throws Exception {
        String name = "Refused " + System.nanoTime();
        // The checks come in order: a missing name is reported first, and once a name is set, the
        // missing location is reported by both Start and Share.
        open(composed(3, 1), null);
        tap(R.id.btnStartShow);
        assertEquals(activity.getString(R.string.title_invalid_name), dialogTitle());
        ((EditText) activity.findViewById(R.id.editTextNameShow)).setText(name);
        tap(R.id.btnStartShow);
        assertEquals(activity.getString(R.string.title_invalid_location), dialogTitle());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(activity.getString(R.string.title_invalid_location), dialogTitle());

        // 30 s repeated 3 times must exceed the allowed show length: Edit shows the too-long
        // dialog, and nothing is saved under this name.
        Show located = composed(30, 3);
        located.setLatitude(LATITUDE);
        located.setLongitude(LONGITUDE);
        open(located, name);
        tap(R.id.btnEdit);
        assertEquals(activity.getString(R.string.title_too_long), dialogTitle());
        assertFalse(activity.isFinishing());
        assertNull(myShow(name));
    }

    @Test
    public void aPreviewPlayingWhenTheScreenIsDestroyedRunsNoFurtherCommand() throws Exception {
        Show show = composed(1, 1);
        show.getCommandsList().add(new DirectorCommand("0000FF", 5, "", "Solid"));
        open(show, null);
        tap(R.id.btnPlayPreview);
        // Waits until the Stop button is visible, which is the sign that playback has begun.
        runUntil(() -> activity.findViewById(R.id.btnStop).getVisibility() == View.VISIBLE);
        // 200 ms of virtual time passes inside the red moment before the screen is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        controller.pause().stop().destroy();
        // blue is due from 1.5 s after the preview's start until 6.5 s
        Thread.sleep(2500);
        // The real sleep and one more second of looper time carry the clock past the point where
        // blue would start, so a callback that outlived destroy would have painted the cell.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(0xFF0000FF, ((ColorDrawable) activity.cellSecondViews.get(0).getBackground()).getColor());
    }

    @Test
    public void startWithLocationServicesOffTakesTheLoadingDialogAway() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, pressing Start must not leave the loading dialog showing
        // forever.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Show located = composed(3, 1);
        located.setLatitude(LATITUDE);
        located.setLongitude(LONGITUDE);
        open(located, "No GPS " + System.nanoTime());
        // Counting the dialogs shown so far lets get(shown) pick out the first dialog the tap
        // opens, which is the loading one.
        int shown = ShadowDialog.getShownDialogs().size();
        tap(R.id.btnStartShow);
        // the loading dialog comes first; the location-services alert may follow at once
        Dialog loading = ShadowDialog.getShownDialogs().get(shown);
        idleUntil(() -> !loading.isShowing());
    }
}
