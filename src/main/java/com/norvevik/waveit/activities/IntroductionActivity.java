/*
 * Runs a nine-page introduction: a row of nine step dots and nine pages shown one at a time in a
 * frame. A Next tap or a left swipe moves forward, and a right swipe or the back key moves back.
 * The countNext counter ties these together: while page k (counting from 0) is on screen it holds
 * k + 1, and dot k carries the accent color. next swaps the page, nextStep moves the highlight
 * forward and backStep moves it back. On the last page the buttons become Repeat, which returns to
 * page one, and Start, which closes the activity.
 */
package com.norvevik.waveit.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.norvevik.waveit.R;
import com.norvevik.waveit.fragments.EightIntroFragment;
import com.norvevik.waveit.fragments.FiveIntroFragment;
import com.norvevik.waveit.fragments.FourIntroFragment;
import com.norvevik.waveit.fragments.NineIntroFragment;
import com.norvevik.waveit.fragments.OneIntroFragment;
import com.norvevik.waveit.fragments.SevenIntroFragment;
import com.norvevik.waveit.fragments.SixIntroFragment;
import com.norvevik.waveit.fragments.ThreeIntroFragment;
import com.norvevik.waveit.fragments.TwoIntroFragment;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.List;

public class IntroductionActivity extends AppCompatActivity {

    private TextView btnSkip, btnNext;
    /**
     * Position counter: 1 on the first page and 9 on the last, and 0 only after backing up from
     * the first page; next, nextStep, backStep and onBackPressed all read or change it.
     */
    private int countNext;
    private FragmentManager fm;
    /**
     * The nine step dots in page order; each background is cast to GradientDrawable when
     * recolored, so every dot needs that kind of background.
     */
    private List<View> steps;
    /**
     * The nine pages, index-matched to steps; the same instances are reused whenever a page comes
     * back.
     */
    private List<Fragment> fragments;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLight.ttf");
        btnSkip = (TextView) findViewById(R.id.btnSkip);
        btnNext = (TextView) findViewById(R.id.btnNext);
        btnSkip.setTypeface(tf);
        btnNext.setTypeface(tf);
        // Labels and click actions are set before any tap or swipe can reach next.
        restoreSkipAndNext();

        steps = new ArrayList<>();

        View step1 = findViewById(R.id.step_one);
        steps.add(step1);

        View step2 = findViewById(R.id.step_two);
        steps.add(step2);
        View step3 = findViewById(R.id.step_three);
        steps.add(step3);
        View step4 = findViewById(R.id.step_four);
        steps.add(step4);
        View step5 = findViewById(R.id.step_five);
        steps.add(step5);
        View step6 = findViewById(R.id.step_six);
        steps.add(step6);
        View step7 = findViewById(R.id.step_seven);
        steps.add(step7);
        View step8 = findViewById(R.id.step_eight);
        steps.add(step8);
        View step9 = findViewById(R.id.step_nine);
        steps.add(step9);

        fragments = new ArrayList<>();

        fragments.add(new OneIntroFragment());
        fragments.add(new TwoIntroFragment());
        fragments.add(new ThreeIntroFragment());
        fragments.add(new FourIntroFragment());
        fragments.add(new FiveIntroFragment());
        fragments.add(new SixIntroFragment());
        fragments.add(new SevenIntroFragment());
        fragments.add(new EightIntroFragment());
        fragments.add(new NineIntroFragment());

        fm = getFragmentManager();
        // Only the first page is added directly; every later swap goes through changeFragment.
        fm.beginTransaction().add(R.id.frame_container_intro, fragments.get(0)).commit();

        FrameLayout layout = (FrameLayout) findViewById(R.id.frame_container_intro);
        layout.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override public void onSwipeRight() {
                onBackPressed();
            }

            @Override public void onSwipeLeft() {
                next();
            }

            // Every touch on the frame goes to the gesture detector, which calls the swipe
            // callbacks above.
            @Override public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // With countNext at 0 this takes nextStep's first-page path: dot 0 gets the accent, dot 8
        // turns gray, and countNext becomes 1.
        nextStep();
    }

    /**
     * Each branch swaps page countNext - 1 for page countNext, lets nextStep light dot countNext
     * and gray the one before, then raises the counter. Example: at countNext 3, page 2 becomes
     * page 3, dot 3 lights and countNext becomes 4. Any value past 8 means the last page is
     * already shown, so the call closes the activity.
     */
    public void next() {
        // Reached after a back swipe brings countNext down to 0. It increments before nextStep so
        // the highlight goes to dot 1 rather than taking the first-page path, and again after it,
        // since page two is then on screen.
        if (countNext == 0) {
            changeFragment(fragments.get(0), fragments.get(1));
            countNext++;
            nextStep();
            countNext++;
        } else if (countNext == 1) {
            changeFragment(fragments.get(0), fragments.get(1));
            nextStep();
            countNext++;
        } else if (countNext == 2) {
            changeFragment(fragments.get(1), fragments.get(2));
            nextStep();
            countNext++;
        } else if (countNext == 3) {
            changeFragment(fragments.get(2), fragments.get(3));
            nextStep();
            countNext++;
        } else if (countNext == 4) {
            changeFragment(fragments.get(3), fragments.get(4));
            nextStep();
            countNext++;
        } else if (countNext == 5) {
            changeFragment(fragments.get(4), fragments.get(5));
            nextStep();
            countNext++;
        } else if (countNext == 6) {
            changeFragment(fragments.get(5), fragments.get(6));
            nextStep();
            countNext++;
        } else if (countNext == 7) {
            changeFragment(fragments.get(6), fragments.get(7));
            nextStep();
            countNext++;
        } else if (countNext == 8) {
            // Last page: countNext ends at 9, and both buttons are rebound so Skip repeats the
            // tour and Next ends it.
            changeFragment(fragments.get(7), fragments.get(8));
            nextStep();
            countNext++;
            btnSkip.setText(getString(R.string.label_repeat));
            btnNext.setText(getString(R.string.label_start));
            btnSkip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Resetting to 0 makes nextStep light dot 0, gray dot 8 and set the counter to
                    // 1 before page 8 is swapped back for page 0.
                    countNext = 0;
                    restoreSkipAndNext();
                    nextStep();
                    changeFragment(fragments.get(8), fragments.get(0));
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    finish();
                }
            });
        } else {
            // Reached at countNext 9, for example by a left swipe on the last page.
            finish();
        }
    }

    /**
     * Replaces fragment1 with fragment2 in the intro frame through the transition library, using a
     * fresh transaction for each swap.
     */
    public void changeFragment(Fragment fragment1, Fragment fragment2) {
        fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(this, fragmentTransaction,
                fragment1, fragment2, R.id.frame_container_intro);
        fragmentTransactionExtended.addTransition(7);
        fragmentTransactionExtended.commit();
    }

    /**
     * For countNext 1 to 8 this lights dot countNext and grays dot countNext - 1 without touching
     * the counter, so callers raise it themselves. At 0 it lights dot 0, grays the last dot (the
     * one lit before a repeat) and sets countNext to 1 itself. Values of 9 or more change nothing.
     */
    public void nextStep() {
        if (countNext < steps.size()) {
            if (countNext > 0) {
                ((GradientDrawable) steps.get(countNext).getBackground()).setColor(getResources().getColor(R.color.colorAccent));
                ((GradientDrawable) steps.get(countNext - 1).getBackground())
                        .setColor(getResources().getColor(R.color.grayIntro));
            } else {
                ((GradientDrawable) steps.get(countNext).getBackground()).setColor(getResources().getColor(R.color.colorAccent));
                ((GradientDrawable) steps.get(steps.size() - 1).getBackground()).setColor(getResources().getColor(R.color.grayIntro));
                countNext++;
            }
        }
    }

    /**
     * Runs after onBackPressed lowers countNext and undoes nextStep: dot countNext - 1 lights and
     * dot countNext turns gray. Example: leaving page 3 drops countNext from 4 to 3, so dot 2
     * lights and dot 3 turns gray. At 0 no dot changes.
     */
    public void backStep() {
        if (countNext > 0 && countNext < steps.size()) {
            ((GradientDrawable) steps.get(countNext - 1).getBackground()).setColor(getResources().getColor(R.color.colorAccent));
            ((GradientDrawable) steps.get(countNext).getBackground()).setColor(getResources().getColor(R.color.grayIntro));
        }
        // A value of 8 here means the user just left the last page, so the labels and listeners go
        // back to Skip and Next.
        if (countNext == steps.size() - 1) {
            restoreSkipAndNext();
        }
    }

    /**
     * Gives Skip and Next their labels and their first-page actions: Skip closes, Next moves on.
     */
    private void restoreSkipAndNext() {
        btnSkip.setText(getString(R.string.label_skip));
        btnNext.setText(getString(R.string.label_next));
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                next();
            }
        });
    }

    @Override public void onResume() {
        super.onResume();
        // Reports this screen to MainApplication as resumed and currently visible.
        MainApplication.activityResumed();
        MainApplication.setCurrentlyVisible(getLocalClassName(), IntroductionActivity.this);
    }

    @Override protected void onPause() {
        MainApplication.activityPaused();
        super.onPause();
    }

    /**
     * The framework handling runs first; then the counter drops by one and backStep moves the
     * highlight back. At 0 the counter is not lowered further.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        if (countNext > 0) {
            countNext--;
            backStep();
        }
    }
}
