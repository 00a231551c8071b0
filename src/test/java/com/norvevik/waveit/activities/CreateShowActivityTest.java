/*
 * Drives CreateShowActivity under Robolectric against the test server. Tests tap views and menu
 * items, then check the fragment's moment and sound lists, the duration label and the Show handed
 * to DetailShowActivity. Each test opens the screen with a show type or a Show. Its helpers
 * advance the main looper by a second after every tap, so delayed work settles. An empty editor
 * holds two entries in each list, and n moments give n+2. Index 1 is the newest moment, so the
 * first command sent is the oldest. Shows saved on the server get a nanoTime name, so myShow only
 * finds this run's show.
 */
package com.norvevik.waveit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.api.GetsApi;
import com.norvevik.waveit.api.request.ShowRequest;
import com.norvevik.waveit.fragments.CreateShowFragment;
import com.norvevik.waveit.models.DirectorCommand;
import com.norvevik.waveit.models.Effect;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.models.Sound;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.UserRepository;
import com.norvevik.waveit.utils.WaveItRepository;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class CreateShowActivityTest extends WaveItTestCase {

    /**
     * Set by open, or directly in the test that needs the activity controller.
     */
    private CreateShowActivity activity;
    private CreateShowFragment fragment;

    /** The host's part and what LaunchActivity does first: a user, a fix, the stored lists. */
    @Before
    public void storeLists() {
        giveLocation(LATITUDE, LONGITUDE);
        // Registers a running RealtimeService, so a bind made while the screen is shown gets
        // connected.
        bindRealtimeService();
        // The stored user supplies the UUID that myShow and the create call use.
        new UserRepository(app()).storeUser();
        GetsApi api = ((MainApplication) app()).getGetsApi();
        WaveItRepository repository = new WaveItRepository(app());
        // The blocking calls wait for the server, so the effects and sounds are stored before any
        // test opens the screen.
        repository.storeEffects(api.getEffectTypes(LATITUDE, LONGITUDE, "EN").toBlocking().first().getEffects());
        repository.storeSounds(api.getSounds("EN").toBlocking().first().getSoundsList(), app());
    }

    /** Idles the looper while real time passes, for the editor's timed playback and animations. */
    static void runUntil(Callable<Boolean> condition) throws Exception {
        // Unlike idleUntil, this also advances the looper clock by 20 ms each round besides
        // sleeping, so posted delays fire as real time passes. It gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void open(Intent intent) {
        // setup takes the activity to resumed and visible. The fragment field is read directly,
        // since the test is in the same package.
        activity = Robolectric.buildActivity(CreateShowActivity.class, intent).setup().get();
        fragment = activity.createShowFragment;
        // One second of looper time lets posted layout and menu work run before the test touches
        // any view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static void tap(View view) {
        view.performClick();
        // The second of looper time covers the menu and dialog animations and any delayed
        // callbacks the click starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void add(int button) {
        tap(activity.findViewById(R.id.fab));
        // Checking that the option is visible first makes the test fail at a menu that did not
        // open, not at some later assertion.
        assertEquals(View.VISIBLE, activity.findViewById(button).getVisibility());
        tap(activity.findViewById(button));
    }

    private void pickColour(int swatch) {
        tap(activity.findViewById(R.id.editMomentMenu).findViewById(R.id.btnColor));
        // The picker is the newest dialog. The swatch is a child of the first row beside the
        // new-colour view, and tapping that view confirms the choice.
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) picker.mNewColor.getParent()).getChildAt(0)).getChildAt(swatch).performClick();
        tap(picker.mNewColor);
    }

    private void pick(int menu, int list, int position) {
        RecyclerView recycler = activity.findViewById(menu).findViewById(list);
        // A holder exists only for a laid-out position, which the earlier idling provides.
        tap(recycler.findViewHolderForAdapterPosition(position).itemView);
    }

    private void duration(int menu, String label) {
        ViewGroup durations = activity.findViewById(menu).findViewById(R.id.linearDurations);
        for (int i = 0; i < durations.getChildCount(); i++) {
            ViewGroup option = (ViewGroup) durations.getChildAt(i);
            // Taps the option whose first child reads the label, such as "3s". With no match
            // nothing is tapped, and the next assertion shows it.
            if (((TextView) option.getChildAt(0)).getText().toString().equals(label)) {
                tap(option);
            }
        }
    }

    private boolean nextShown() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_next).isVisible();
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet, otherwise the text of the title view.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    static void tapDialog(int button) {
        tap(ShadowDialog.getLatestDialog().findViewById(button));
    }

    private static ArrayList<String> ids(ArrayList<Effect> effects) {
        ArrayList<String> ids = new ArrayList<>();
        for (Effect effect : effects) {
            ids.add(effect.getId());
        }
        return ids;
    }

    @Test
    public void composesALightShowPlaysItsPreviewAndGoesOnToItsDetails() throws Exception {
        open(CreateShowActivity.getIntent(app(), 0));
        // Type 0 gives the light effects in the server's order.
        assertEquals(Arrays.asList("Solid", "Wave", "Pulse"), ids(activity.effectsList));
        assertFalse(nextShown());

        add(R.id.linearAddLight);
        pickColour(0);
        // Applies to the moment just added. The next add becomes index 1, and this red 3 s moment
        // moves to index 2.
        duration(R.id.editMomentMenu, "3s");
        add(R.id.linearAddLight);
        pickColour(5);
        add(R.id.linearAddSound);
        // Each tap on repeat adds one to the repeat count, here from 1 to 2.
        tap(fragment.getView().findViewById(R.id.repeat));
        assertTrue(nextShown());
        assertEquals(4, fragment.momentsList.size());
        assertEquals(0xFF0000FF, fragment.momentsList.get(1).getColor());
        assertEquals(3, fragment.momentsList.get(2).getDuration());
        assertEquals("beep.wav", fragment.soundsList.get(1).getName());
        assertEquals(2, fragment.soundsList.get(1).getMoments().size());
        // The 3 s moment and the default 1 s moment make 4 s, played twice for 8 s.
        assertEquals("8s", ((TextView) fragment.getView().findViewById(R.id.duration)).getText().toString());

        // the grid plays the columns the server built: the first moment's red comes first
        tap(fragment.getView().findViewById(R.id.btnPlay));
        // Waits in real time for the first grid cell to turn red, the first command's colour.
        runUntil(() -> ((ColorDrawable) fragment.cellViews.get(0).getBackground()).getColor() == 0xFFFF0000);
        tap(fragment.getView().findViewById(R.id.btnStop));
        assertFalse(fragment.isPlaying);

        shadowOf(activity).clickMenuItem(R.id.action_next);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailShowActivity.class.getName(), details.getComponent().getClassName());
        Show show = details.getParcelableExtra(DetailShowActivity.ARG_SHOW);
        assertEquals("light_show", show.getType());
        assertEquals(2, show.getRepeatEffects());
        DirectorCommand first = show.getCommandsList().get(0);
        DirectorCommand second = show.getCommandsList().get(1);
        // Commands run oldest first: the red 3 s moment, then the blue 1 s one. Both carry
        // beep.wav, because the one sound covers both moments.
        assertEquals(Arrays.asList("FF0000", 3, "beep.wav", "0000FF", 1, "beep.wav"), Arrays.asList(first.getColor().replace("#", ""),
                first.getDuration(), first.getSound(), second.getColor().replace("#", ""), second.getDuration(), second.getSound()));
    }

    @Test
    public void aFlashShowOffersFlashEffectsAndItsMomentsAndSoundsAreEditedDeletedAndReset() throws Exception {
        open(CreateShowActivity.getIntent(app(), 1));
        // Type 1 offers only the flash effects, and a new flash moment starts with the first of
        // them.
        assertEquals(Arrays.asList("SolidFlash", "PulseFlash"), ids(activity.effectsList));

        add(R.id.linearAddFlash);
        assertEquals("SolidFlash", fragment.momentsList.get(1).getEffectId());
        pick(R.id.editMomentFlashMenu, R.id.effectsList, 1);
        duration(R.id.editMomentFlashMenu, "10s");
        assertEquals("PulseFlash", fragment.momentsList.get(1).getEffectId());
        assertEquals(10, fragment.momentsList.get(1).getDuration());

        add(R.id.linearAddSound);
        // Position 1 of the sound options is chime.wav, which replaces the new sound's name.
        pick(R.id.editSoundMenu, R.id.soundsOptionsList, 1);
        assertEquals("chime.wav", fragment.soundsList.get(1).getName());
        tap(activity.findViewById(R.id.btnDeleteSound));
        // Deleting the sound empties its name but keeps its track, so the sound list keeps its
        // size.
        assertEquals("", fragment.soundsList.get(1).getName());

        // Selecting moment 1 opens its flash menu, which holds the delete button.
        tap(fragment.recyclerViewMoments.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.relativeItem));
        tap(activity.findViewById(R.id.btnDeleteFlash));
        // Two entries again means no moment is left, so Next hides.
        assertEquals(2, fragment.momentsList.size());
        assertFalse(nextShown());

        add(R.id.linearAddFlash);
        add(R.id.linearAddSound);
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        // Reset on an unfinished show asks first. The positive button clears both lists back to
        // two entries.
        assertEquals(activity.getString(R.string.title_incomplete), dialogTitle());
        tapDialog(R.id.btnPositive);
        assertEquals(2, fragment.momentsList.size());
        assertEquals(2, fragment.soundsList.size());
        assertFalse(nextShown());
    }

    @Test
    public void aShowLongerThanSixtySecondsGetsTheTooLongDialogInsteadOfTheDetails() {
        open(CreateShowActivity.getIntent(app(), 0));
        add(R.id.linearAddLight);
        pick(R.id.editMomentMenu, R.id.effectsList, 1);
        // One 20 s moment played three times, after two taps, is exactly 60 s, which still passes.
        duration(R.id.editMomentMenu, "20s");
        tap(fragment.getView().findViewById(R.id.repeat));
        tap(fragment.getView().findViewById(R.id.repeat));
        shadowOf(activity).clickMenuItem(R.id.action_next);
        assertEquals(DetailShowActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A fourth repeat makes 80 s, so no activity starts and the too-long dialog shows.
        tap(fragment.getView().findViewById(R.id.repeat));
        shadowOf(activity).clickMenuItem(R.id.action_next);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.title_too_long), dialogTitle());
    }

    @Test
    public void anOwnShowFromTheListIsLoadedSavedOnBackAndDeletedOnTheServer() throws Exception {
        String name = "Own " + System.nanoTime();
        // DirectorCommand takes colour, duration, sound and effect. The third command has no
        // sound, so it becomes a gap track.
        Show created = lightShow(name, 2, new DirectorCommand("FF0000", 3, "beep.wav", "Solid"),
                new DirectorCommand("00FF00", 5, "beep.wav", "Wave"), new DirectorCommand("0000FF", 5, "", "Pulse"));
        String uuid = new UserRepository(app()).getUserUUID();
        ((MainApplication) app()).getTransactionsApi().createShow(ShowRequest.create(uuid, created)).toBlocking().first();

        // Loading the Show puts the commands newest first: Pulse, the last command, is index 1,
        // and red, the first command, is index 3.
        open(CreateShowActivity.getIntent(app(), myShow(name)));
        assertEquals(5, fragment.momentsList.size());
        assertEquals(0xFFFF0000, fragment.momentsList.get(3).getColor());
        assertEquals("Pulse", fragment.momentsList.get(1).getEffectId());
        // The gap for the last command is sound 1, so beep.wav, which spans the first two
        // commands, is sound 2.
        assertEquals("beep.wav", fragment.soundsList.get(2).getName());
        assertEquals(2, fragment.soundsList.get(2).getMoments().size());
        // Commands of 3, 5 and 5 s make 13 s, played twice for 26 s.
        assertEquals("26s", ((TextView) fragment.getView().findViewById(R.id.duration)).getText().toString());

        tap(fragment.getView().findViewById(R.id.repeat));
        // Going back saves the edit to the server before finishing. The raised repeat count of 3
        // is then read back from the server.
        activity.onBackPressed();
        runUntil(() -> activity.isFinishing());
        assertEquals(3, myShow(name).getRepeatEffects());

        open(CreateShowActivity.getIntent(app(), myShow(name)));
        // Delete asks first. Confirming removes the show on the server and closes the screen.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertEquals(activity.getString(R.string.title_delete_show), dialogTitle());
        tapDialog(R.id.btnPositive);
        runUntil(() -> activity.isFinishing());
        assertNull(myShow(name));
    }

    /** A named light show at the test location, as the details screen hands it on. */
    private static Show lightShow(String name, int repeat, DirectorCommand... commands) {
        Show show = new Show();
        show.setName(name);
        show.setType("light_show");
        show.setLatitude(LATITUDE);
        show.setLongitude(LONGITUDE);
        show.setRepeatEffects(repeat);
        show.setCommandsList(new ArrayList<>(Arrays.asList(commands)));
        return show;
    }

    /** A finger pressed on one sound, moved dx sideways and lifted over another. */
    private void slide(int from, int to, float dx) {
        // The coordinates are relative to the sound list, which receives the events directly.
        RecyclerView list = fragment.recyclerViewSounds;
        View start = list.findViewHolderForAdapterPosition(from).itemView;
        View end = list.findViewHolderForAdapterPosition(to).itemView;
        float x = start.getLeft() + start.getWidth() / 2f, y = start.getTop() + start.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The events are a down at the centre of the start item, a move dx sideways and an up
        // above the end item's centre at the same height, 50 ms apart.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, end.getLeft() + end.getWidth() / 2f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void eachSoundLastsAsLongAsTheMomentsItCoversWhileItIsResizedAddedAndEdited() {
        open(CreateShowActivity.getIntent(app(), 0));
        add(R.id.linearAddLight);
        add(R.id.linearAddSound);
        add(R.id.linearAddLight);
        Sound sound = fragment.soundsList.get(2);
        // Tapping the duration view of sound 2 starts its resize before the slides.
        tap(fragment.recyclerViewSounds.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.duration));

        // its last moment is the oldest one: nothing lies beyond it to take
        slide(2, 3, -120);
        // Sliding left toward the older side grows the list to four, but the sound keeps its
        // single moment.
        assertEquals(Arrays.asList(4, 1), Arrays.asList(fragment.soundsList.size(), sound.getMoments().size()));
        slide(2, 1, 120);
        // Sliding right over sound 1 takes in the newer moment. That leaves three sounds, with
        // this one covering two 1 s moments for 2 s.
        assertEquals(Arrays.asList(3, 2, 2), Arrays.asList(fragment.soundsList.size(), sound.getMoments().size(), sound.getDuration()));

        // all time is covered, so a new moment is added for the new sound
        add(R.id.linearAddSound);
        // The new sound gets only the new 1 s moment.
        assertEquals(1, fragment.soundsList.get(1).getDuration());

        tap(fragment.recyclerViewMoments.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.relativeItem));
        duration(R.id.editMomentMenu, "3s");
        // Moment 3, under the sound, goes from 1 s to 3 s, so the sound lasts 1 s plus 3 s, which
        // is 4 s.
        assertEquals(4, sound.getDuration());
        tap(fragment.recyclerViewMoments.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.relativeItem));
        tap(activity.findViewById(R.id.btnDelete));
        // Deleting the other covered 1 s moment leaves 3 s.
        assertEquals(3, sound.getDuration());
    }

    @Test
    public void aCompleteNewShowSavedByResetLeavesTheBlankShowNew() throws Exception {
        String name = "Reset " + System.nanoTime();
        // Reset on this one-command show clears the editor without a dialog and saves the show to
        // the server.
        open(CreateShowActivity.getIntent(app(), lightShow(name, 1, new DirectorCommand("FF0000", 3, "", "Solid"))));
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        assertEquals(2, fragment.momentsList.size());
        runUntil(() -> myShow(name) != null);
        // The extra wait and idling let the save's reply reach the main thread before the next
        // steps.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        add(R.id.linearAddLight);
        shadowOf(activity).clickMenuItem(R.id.action_next);
        Show next = shadowOf(activity).getNextStartedActivity().getParcelableExtra(DetailShowActivity.ARG_SHOW);
        // The show saved by reset does not make the blank show that follows it count as saved.
        assertTrue(next.isNewShow());
    }

    @Test
    public void leavingTheScreenWhileThePreviewPlaysEndsThePreview() throws Exception {
        ActivityController<CreateShowActivity> controller =
                Robolectric.buildActivity(CreateShowActivity.class, CreateShowActivity.getIntent(app(), 0)).setup();
        activity = controller.get();
        fragment = activity.createShowFragment;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        add(R.id.linearAddLight);
        add(R.id.linearAddLight);
        tap(fragment.getView().findViewById(R.id.btnPlay));
        runUntil(() -> fragment.isPlaying);
        // Tears the screen down mid-playback. The test fails only if something throws while the
        // looper runs on for 2.5 s afterwards.
        controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 2500;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Asks the server for the user's shows and returns the first one with this name, or null if
     * there is none.
     */
    static Show myShow(String name) {
        String uuid = new UserRepository(app()).getUserUUID();
        for (Show show : ((MainApplication) app()).getGetsApi().getMyShows(uuid).toBlocking().first().getShows()) {
            if (show.getName().equals(name)) {
                return show;
            }
        }
        return null;
    }
}
