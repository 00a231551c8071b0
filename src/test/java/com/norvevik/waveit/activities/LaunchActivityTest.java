package com.norvevik.waveit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.WaveItRepository;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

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

        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(ShowListActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
