/*
 * Drives ShowPreviewActivity under Robolectric with small shows built in code, and checks its
 * sample phones and its end. Each test builds a Show, opens the activity through
 * ShowPreviewActivity.getIntent, and waits until relativeBackground holds more than its two title
 * views. It then reads the phone views' background colours while letting both real time and
 * main-looper time pass. Two tests pause and stop the activity, sleep, and restart it to see how
 * the preview continues after an absence.
 */
package com.norvevik.waveit.activities;

import static com.norvevik.waveit.activities.CreateShowActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.models.DirectorCommand;
import com.norvevik.waveit.models.Show;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class ShowPreviewActivityTest extends WaveItTestCase {

    @Test
    public void samplePhonesArePlacedShowEvenAShortFirstCommandThenTheNextAndThePreviewEnds() throws Exception {
        Show show = new Show();
        show.setName("Preview " + System.nanoTime());
        ArrayList<DirectorCommand> commands = new ArrayList<>();
        commands.add(new DirectorCommand("FF0000", 1, "", "Solid"));
        commands.add(new DirectorCommand("", 1, "", "SolidFlash"));
        show.setCommandsList(commands);
        ShowPreviewActivity activity = Robolectric.buildActivity(ShowPreviewActivity.class,
                ShowPreviewActivity.getIntent(app(), show)).setup().get();
        ViewGroup background = activity.findViewById(R.id.relativeBackground);
        // The phone views appear only after the activity's own posted work runs, so the count is
        // waited on rather than read straight after setup.
        idleUntil(() -> background.getChildCount() > 2);
        // two titles, then a main and a fade view for each of the 32 sample phones
        assertEquals(2 + 2 * 32, background.getChildCount());
        // Child 2 is the first phone's main view, and a positive Y shows it was placed below the
        // titles.
        assertTrue(background.getChildAt(2).getY() > 0);

        // The loop is bounded by 10 s of wall clock, so a preview that never finishes fails on the
        // asserts below instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        boolean[] red = new boolean[32], whiteAfterRed = new boolean[32];
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            for (int phone = 0; phone < 32; phone++) {
                // Index 2 + 2 * phone skips the two titles and each phone's fade view. For
                // example, phone 3 is child 8 and its fade view is child 9.
                int colour = ((ColorDrawable) background.getChildAt(2 + 2 * phone).getBackground()).getColor();
                red[phone] |= colour == Color.RED;
                // Both flags are sticky through |=, so a colour seen at any poll counts. White
                // counts only once red has already been seen on that phone.
                whiteAfterRed[phone] |= red[phone] && colour == Color.WHITE;
            }
            // Sleeping and idling by the same 20 ms moves the wall clock and the looper's clock
            // forward together.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        for (int phone = 0; phone < 32; phone++) {
            assertTrue("phone " + phone, whiteAfterRed[phone]);
        }
        assertTrue(activity.isEnd);
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the controller after setup rather than the activity, so tests can drive pause, stop,
     * restart and resume. The nanoTime suffix keeps show names distinct.
     */
    private static ActivityController<ShowPreviewActivity> preview(DirectorCommand... commands) {
        Show show = new Show();
        show.setName("Resumed " + System.nanoTime());
        show.setCommandsList(new ArrayList<>(Arrays.asList(commands)));
        return Robolectric.buildActivity(ShowPreviewActivity.class, ShowPreviewActivity.getIntent(app(), show)).setup();
    }

    @Test
    public void aPreviewLeftAndResumedShowsTheRestOfTheCommandThenRunningAndEnds() throws Exception {
        ActivityController<ShowPreviewActivity> controller = preview(new DirectorCommand("FF0000", 1, "", "Solid"),
                new DirectorCommand("0000FF", 3, "", "Solid"));
        ViewGroup background = controller.get().findViewById(R.id.relativeBackground);
        // Reads the first phone's main view each time it is called, so the polls below see the
        // current colour.
        Callable<Integer> colour = () -> ((ColorDrawable) background.getChildAt(2).getBackground()).getColor();
        runUntil(() -> background.getChildCount() > 2 && colour.call() == Color.RED);
        // away from red's start + 3.05 s: under a second of the blue command is left on return
        controller.pause().stop();
        Thread.sleep(3050);
        controller.restart().resume();
        boolean[] blue = new boolean[1];
        // Assigning inside the condition keeps blue sticky, so the wait ends only when blue has
        // been seen at some poll and the activity is also finishing.
        runUntil(() -> (blue[0] |= colour.call() == Color.BLUE) && controller.get().isFinishing());
    }

    @Test
    public void aPreviewResumedAfterItsEndCloses() throws Exception {
        ActivityController<ShowPreviewActivity> controller = preview(new DirectorCommand("FF0000", 1, "", "Solid"));
        ViewGroup background = controller.get().findViewById(R.id.relativeBackground);
        runUntil(() -> background.getChildCount() > 2);
        controller.pause().stop();
        // red and the preview end take 2.5 s from the phones' placing
        Thread.sleep(3000);
        controller.restart().resume();
        // The 3 s absence is longer than the 2.5 s the preview needs, so the activity must finish
        // on resume without any further looper run.
        assertTrue(controller.get().isFinishing());
    }
}
