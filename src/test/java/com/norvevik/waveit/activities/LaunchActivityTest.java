/*
 * Covers the launch screen's route from the first start to the show list. The lists are fetched
 * and stored, sounds are downloaded into the files directory, the introduction opens, and then the
 * show list opens, carrying any show passed in under the "show" extra as JSON. Other tests
 * exercise the location permission and location-services paths: a grant arriving late, a cancelled
 * request, and a return from settings with location still off. For these the test checks the
 * dialogs shown and that each next screen is opened exactly once. Waits use idleUntil because the
 * fetches and downloads finish off the main thread.
 */
package com.norvevik.waveit.activities;

import static com.norvevik.waveit.activities.SignUpActivityTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;

import com.google.gson.Gson;
import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.models.Sound;
import com.norvevik.waveit.models.SoundEffects;
import com.norvevik.waveit.utils.Constants;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.WaveItRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

public class LaunchActivityTest extends WaveItTestCase {

    @Test
    public void firstLaunchStoresTheListsAndOpensTheIntroductionThenTheShowList() throws Exception {
        assertTrue(app() instanceof MainApplication);
        giveLocation(LATITUDE, LONGITUDE);
        final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
        WaveItRepository repository = new WaveItRepository(app());
        // The first launch stores 5 effects and 3 sounds from the test server, and records the gps
        // sensor state as on.
        assertEquals(5, repository.getEffects().size());
        assertEquals(3, repository.getSounds().size());
        assertTrue(repository.getSensorState("gps"));
        // Waits until the first listed sound has been written, with some content, into the app's
        // files directory.
        idleUntil(() -> new File(app().getFilesDir(), repository.getSounds().get(0).getName()).length() > 0);

        // Even a cancelled return from the introduction leads to the show list, with no extras
        // when nothing was pushed.
        shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowListActivity.class.getName(), list.getComponent().getClassName());
        assertNull(list.getExtras());

        // A JSON show in the "show" extra is turned into a Show and passed to the list under
        // KEY_SHOW.
        Intent push = new Intent(app(), LaunchActivity.class).putExtra("show", "{\"id\":7,\"name\":\"Harbour lights\"}");
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class, push).setup().get();
        idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        list = shadowOf(again).getNextStartedActivity();
        assertEquals(ShowListActivity.class.getName(), list.getComponent().getClassName());
        Show show = list.getParcelableExtra(ShowListActivity.KEY_SHOW);
        assertEquals(7, show.getId());
        assertEquals("Harbour lights", show.getName());
    }

    @Test
    public void aSoundWhoseDownloadFailedIsFetchedOnTheNextLaunch() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        SoundEffects.getInstance().init(Robolectric.buildActivity(Activity.class).get());
        ArrayList<Sound> failing = new ArrayList<>();
        // The media link points at a path the test server does not serve, so this download leaves
        // hum.wav missing or empty.
        failing.add(new Gson().fromJson("{\"name\":\"hum.wav\",\"media_link\":\"" + server.baseUrl() + "media/missing.wav\"}", Sound.class));
        SoundEffects.getInstance().downloadSounds(failing);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        File hum = new File(app().getFilesDir(), "hum.wav");
        // The next launch must fetch the sound again until hum.wav has content.
        idleUntil(() -> hum.length() > 0);
    }

    @Test
    public void aLateGrantAndTheReturnFromTheIntroductionOpenNoScreenTwice() throws Exception {
        // GPS is on but the location permission has not been granted, so the launch asks for it.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        ShadowActivity launch = shadowOf(controller.get());
        Dialog loading = ShadowDialog.getLatestDialog();
        // the permission request comes first; the introduction follows once the lists are fetched
        idleUntil(() -> launch.peekNextStartedActivity() != null && launch.peekNextStartedActivity().getComponent() != null);
        // intro holds the introduction's intent, and the next queued intent must be the permission
        // request.
        Intent intro = launch.getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, launch.getNextStartedActivity().getAction());
        giveLocation(LATITUDE, LONGITUDE);
        // The grant arrives after the introduction has already opened. The activity then stops,
        // receives the introduction's return, and comes back.
        controller.get().onRequestPermissionsResult(Constants.REQUEST_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().stop();
        launch.receiveResult(intro, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        idleUntil(() -> !loading.isShowing());
        // Exactly one show list opens, and nothing else is queued after it.
        assertEquals(ShowListActivity.class.getName(), launch.getNextStartedActivity().getComponent().getClassName());
        assertNull(launch.getNextStartedActivity());
    }

    @Test
    public void aCancelledPermissionRequestCountsAsADenial() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Empty permission and result arrays, which is how a cancelled request arrives, must
        // produce the same message as a denial.
        activity.onRequestPermissionsResult(Constants.REQUEST_LOCATION, new String[0], new int[0]);
        assertEquals(activity.getString(R.string.msg_gps_permission), message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void backFromLocationSettingsWithLocationStillOffLeavesNoLoadingDialog() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // No dialog except the latest may still be showing, so the loading dialog must be gone.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog != ShadowDialog.getLatestDialog());
        }
        assertEquals(activity.getString(R.string.msg_error_gps), message((AlertDialog) ShadowDialog.getLatestDialog()));
    }
}
