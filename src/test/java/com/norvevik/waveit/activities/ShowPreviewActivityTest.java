package com.norvevik.waveit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.models.DirectorCommand;
import com.norvevik.waveit.models.Show;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;

public class ShowPreviewActivityTest extends WaveItTestCase {

    @Test
    public void samplePhonesArePlacedRecolouredByTheirCommandsAndThePreviewEnds() throws Exception {
        Show show = new Show();
        show.setName("Preview " + System.nanoTime());
        ArrayList<DirectorCommand> commands = new ArrayList<>();
        commands.add(new DirectorCommand("FF0000", 3, "", "Solid"));
        commands.add(new DirectorCommand("", 1, "", "SolidFlash"));
        show.setCommandsList(commands);
        ShowPreviewActivity activity = Robolectric.buildActivity(ShowPreviewActivity.class,
                ShowPreviewActivity.getIntent(app(), show)).setup().get();
        ViewGroup background = activity.findViewById(R.id.relativeBackground);
        idleUntil(() -> background.getChildCount() > 2);
        // two titles, then a main and a fade view for each of the 32 sample phones
        assertEquals(2 + 2 * 32, background.getChildCount());
        View firstPhone = background.getChildAt(2);
        assertTrue(firstPhone.getY() > 0);

        long end = System.currentTimeMillis() + 10000;
        boolean red = false, white = false;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            int colour = ((ColorDrawable) firstPhone.getBackground()).getColor();
            red |= colour == Color.RED;
            white |= colour == Color.WHITE;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(red);
        assertTrue(white);
        assertTrue(activity.isEnd);
        assertTrue(activity.isFinishing());
    }
}
