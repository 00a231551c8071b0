package com.norvevik.waveit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.models.Sound;
import com.norvevik.waveit.models.SoundEffects;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.WaveItRepository;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        assertEquals(5, repository.getEffects().size());
        assertEquals(3, repository.getSounds().size());
        assertTrue(repository.getSensorState("gps"));
        idleUntil(() -> new File(app().getFilesDir(), repository.getSounds().get(0).getName()).length() > 0);

        shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowListActivity.class.getName(), list.getComponent().getClassName());
        assertNull(list.getExtras());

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
        failing.add(new Gson().fromJson("{\"name\":\"hum.wav\",\"media_link\":\"" + server.baseUrl() + "media/missing.wav\"}", Sound.class));
        SoundEffects.getInstance().downloadSounds(failing);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        File hum = new File(app().getFilesDir(), "hum.wav");
        idleUntil(() -> hum.length() > 0);
    }
}
