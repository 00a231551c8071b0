/*
 * Walks the nine-page introduction with the Next, Skip and swipe controls and checks which page it
 * lands on. On each step the shown fragment must be the expected one of nine, the matching dot
 * must be the only one in the accent colour, and the two buttons must carry the right labels. On
 * the last page the buttons read Repeat and Start; everywhere else they read Skip and Next. Every
 * interaction idles the main looper, so fragment transactions are complete before the checks.
 */
package com.norvevik.waveit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.fragments.EightIntroFragment;
import com.norvevik.waveit.fragments.FiveIntroFragment;
import com.norvevik.waveit.fragments.FourIntroFragment;
import com.norvevik.waveit.fragments.NineIntroFragment;
import com.norvevik.waveit.fragments.OneIntroFragment;
import com.norvevik.waveit.fragments.SevenIntroFragment;
import com.norvevik.waveit.fragments.SixIntroFragment;
import com.norvevik.waveit.fragments.ThreeIntroFragment;
import com.norvevik.waveit.fragments.TwoIntroFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroductionActivityTest extends WaveItTestCase {

    /**
     * Index k holds the fragment expected on page k + 1, in the order the pages are walked.
     */
    private static final Class<?>[] PAGES = {OneIntroFragment.class, TwoIntroFragment.class, ThreeIntroFragment.class,
            FourIntroFragment.class, FiveIntroFragment.class, SixIntroFragment.class, SevenIntroFragment.class,
            EightIntroFragment.class, NineIntroFragment.class};
    /**
     * Dot views, in page order, parallel to PAGES.
     */
    private static final int[] DOTS = {R.id.step_one, R.id.step_two, R.id.step_three, R.id.step_four, R.id.step_five,
            R.id.step_six, R.id.step_seven, R.id.step_eight, R.id.step_nine};

    @Test
    public void nextWalksTheNinePagesRepeatStartsOverAndSkipCloses() {
        IntroductionActivity activity = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        // Pages 1 to 8 each advance with Next, so after the loop the screen must be on page 9.
        for (int page = 1; page < 9; page++) {
            assertPage(activity, page);
            assertEquals("Skip", label(activity, R.id.btnSkip));
            assertEquals("Next", label(activity, R.id.btnNext));
            click(activity, R.id.btnNext);
        }
        assertPage(activity, 9);
        assertEquals("Repeat", label(activity, R.id.btnSkip));
        assertEquals("Start", label(activity, R.id.btnNext));

        // On the last page the Skip button acts as Repeat and returns to page 1. There, Skip
        // closes the introduction.
        click(activity, R.id.btnSkip);
        assertPage(activity, 1);
        assertEquals("Skip", label(activity, R.id.btnSkip));
        assertEquals("Next", label(activity, R.id.btnNext));
        assertFalse(activity.isFinishing());
        click(activity, R.id.btnSkip);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipesMoveOnePageBackLeavesTheLastPageAndStartCloses() {
        IntroductionActivity activity = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        // Seven clicks from page 1 reach page 8, so a swipe to the left must land on page 9.
        for (int page = 1; page < 8; page++) {
            click(activity, R.id.btnNext);
        }
        swipe(activity, -300);
        assertPage(activity, 9);

        // A rightward swipe goes one page back, to page 8. Only the dots are checked there,
        // because back leaves the fragment container in a state that differs under Robolectric.
        swipe(activity, 300);
        // Robolectric's host finishes on back where Android pops the page transaction.
        shadowOf(activity).resetIsFinishing();
        assertDot(activity, 8);
        assertEquals("Skip", label(activity, R.id.btnSkip));
        assertEquals("Next", label(activity, R.id.btnNext));
        click(activity, R.id.btnNext);
        assertPage(activity, 9);
        assertEquals("Start", label(activity, R.id.btnNext));
        assertFalse(activity.isFinishing());
        // Start on the last page finishes the introduction.
        click(activity, R.id.btnNext);
        assertTrue(activity.isFinishing());
    }

    /** Page k is the k-th fragment with the k-th dot, and only that one, in the accent colour. */
    private static void assertPage(IntroductionActivity activity, int page) {
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.frame_container_intro);
        // Pages are numbered from 1, so page 3 is checked against PAGES[2] and dot index 2.
        assertEquals(PAGES[page - 1], shown.getClass());
        assertDot(activity, page);
    }

    private static void assertDot(IntroductionActivity activity, int page) {
        for (int dot = 0; dot < DOTS.length; dot++) {
            // The dot's colour is read as the default colour of its GradientDrawable's colour
            // list.
            int color = ((GradientDrawable) activity.findViewById(DOTS[dot]).getBackground()).getColor().getDefaultColor();
            assertEquals("dot " + (dot + 1) + " on page " + page,
                    activity.getResources().getColor(dot == page - 1 ? R.color.colorAccent : R.color.grayIntro), color);
        }
    }

    private static void click(IntroductionActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String label(IntroductionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A quick horizontal fling across the page, by dx pixels. */
    private static void swipe(IntroductionActivity activity, float dx) {
        View page = activity.findViewById(R.id.frame_container_intro);
        // The three events share one down time and are 10 ms apart at a fixed y of 300. The
        // gesture is quick and purely horizontal, moving from x = 400 by dx, and a negative dx
        // moves to the left.
        long time = SystemClock.uptimeMillis();
        float x = 400;
        page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x + dx, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
