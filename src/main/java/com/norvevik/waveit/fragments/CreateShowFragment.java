/*
 * Lets the user build a timed show and preview it. The user stacks moments (each an effect with a
 * colour and a duration) in one horizontal list and groups runs of them under sounds in a second
 * list, and the fragment converts both into a Show of DirectorCommands. Both lists keep a blank
 * entry at index 0 and one at the end; new items go in at index 1, so higher indices hold older
 * items. Moments link to sounds by sound id, and each sound's own moments list follows momentsList
 * order. Play sends the show for a preview, schedules the returned per-column and sound commands
 * against MovingAverage's clock with polling runnables, and scrolls both lists; stopTasks undoes
 * all of this.
 */
package com.norvevik.waveit.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvevik.waveit.R;
import com.norvevik.waveit.activities.CreateShowActivity;
import com.norvevik.waveit.api.TransactionsApi;
import com.norvevik.waveit.api.request.ShowRequest;
import com.norvevik.waveit.api.response.CommandsPreviewResponse;
import com.norvevik.waveit.models.Command;
import com.norvevik.waveit.models.CommandColor;
import com.norvevik.waveit.models.CommandEndShow;
import com.norvevik.waveit.models.CommandFlash;
import com.norvevik.waveit.models.DirectorCommand;
import com.norvevik.waveit.models.Effect;
import com.norvevik.waveit.models.Moment;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.models.Sound;
import com.norvevik.waveit.models.SoundEffects;
import com.norvevik.waveit.utils.ConnectivityReceiver;
import com.norvevik.waveit.utils.CustomAlertDialog;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.MovingAverage;
import com.norvevik.waveit.utils.RecyclerItemTouchListener;
import com.norvevik.waveit.utils.UserRepository;
import com.norvevik.waveit.utils.WaveItRepository;
import com.norvevik.waveit.views.MomentsAdapter;
import com.norvevik.waveit.views.SoundsAdapter;
import com.norvevik.waveit.utils.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerPanelView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Must be hosted by CreateShowActivity: most handlers cast getActivity() to it and read or write
 * its currentMoment, currentSound, soundsOptionsList and showType.
 */
public class CreateShowFragment extends Fragment {

    private static final String TAG = CreateShowFragment.class.getName();
    /**
     * Base interval in milliseconds; startScroll divides it by ten, so each scroll step and each
     * sleep of the scroll thread lasts 100 ms.
     */
    public static final int COUNT_INTERVAL = 1000;
    /**
     * Polling period in milliseconds for the command checkers while a command's window has not yet
     * closed.
     */
    public static final int TIME_CHECK_COMMAND = 100;
    public LinearLayout linearRows;
    /**
     * AddPreviewCells fills each list with 24 views, the two stacked cells of every grid slot,
     * indexed column * 3 + row. stopTasks and prepareCommands walk both lists with one index, so
     * the two lists must stay the same size.
     */
    public ArrayList<View> cellViews, cellSecondViews;
    /**
     * Real moments sit between the blank entry at index 0 and the one at the end, so loops over
     * moments run from 1 to size - 2. Index 1 is the newest moment.
     */
    public ArrayList<Moment> momentsList;
    /**
     * Same layout as momentsList: blank entries at both ends and real sounds in between, in the
     * same order as the moments they cover.
     */
    public ArrayList<Sound> soundsList;
    public MomentsAdapter momentAdapter;
    public SoundsAdapter soundAdapter;
    public RecyclerView recyclerViewMoments, recyclerViewSounds;
    public TextView msgYour;
    private Handler handler;
    private ArrayList<Effect> effects;
    private RelativeLayout relativePreview;
    private TextView duration, repeatText, repeatNum;
    private ImageView btnPlay, btnStop;
    /**
     * Size of one preview cell in dp, computed once linearRows has been measured.
     */
    private int viewWidth, viewHeight;
    /**
     * Next moment id; each new moment takes the current value and bumps it, so ids are unique
     * within this fragment.
     */
    private int momentsIdCount = 0;
    /**
     * Starts at 1, so sound id 0 is never issued; addEmptySound and setShow treat a moment whose
     * sound id is 0 as having no sound.
     */
    private int soundsIdCount = 1;
    /**
     * Position in listSoundCommands of the sound command now being polled; stopTasks resets it.
     */
    private int soundCommandIndex = 0;
    /**
     * The list the user last began to drag: 1 for moments, 2 for sounds, -1 before any drag.
     * Scroll mirroring runs one way only, from this list.
     */
    private int draggingView = -1;
    /**
     * Direction of the current swipe on the sounds list: 0 right, 1 left, -1 none. The slide
     * callbacks set it and onFinish resets it.
     */
    private int slide = -1;
    /**
     * Read by both layout managers' canScrollHorizontally. It is cleared while a sound is being
     * resized, so the swipe reaches the item touch listener rather than scrolling the list.
     */
    private boolean isScrollEnabled = true;
    /**
     * True from a preview response with commands until stopTasks. It gates the play and repeat
     * buttons, scroll mirroring and the scroll thread's loop.
     */
    public boolean isPlaying = false;
    private AlertDialog progressDialog;
    /**
     * One list of executable commands per preview column; the checkers read it by column number.
     */
    private List<List<Command>> listListsCommands;
    private ArrayList<Command> listSoundCommands;
    /**
     * For each column, the index in listListsCommands of the command its checker is handling.
     */
    private List<Integer> commandIndex;
    /**
     * Command type strings from resources: index 0 is wrapped as CommandFlash, 1 as CommandColor
     * and 2 as CommandEndShow.
     */
    private String[] commandTypes;
    /**
     * Sum of durations from the latest prepareCommands or prepareSoundCommands call; each call
     * resets it.
     */
    private long totalDuration;
    private Show show;
    /**
     * Created with the fragment, so it posts to the thread that built the fragment; the scroll
     * thread uses it to reach the views.
     */
    private Handler handlerProgress = new Handler();
    /**
     * Time the scroll thread has covered, in 100 ms steps; startScroll resets it.
     */
    int elapsedMillis;
    /**
     * Adapter position where the current gesture on the sounds list began; onFinish compares it
     * with the current sound's index.
     */
    private int startPos;
    private int currentPosition;
    private TransactionsApi transactionsApi;
    /**
     * Pending preview request, kept so onDestroy can cancel it.
     */
    private Subscription subscription;
    private UserRepository userRepository;

    /**
     * Stores the show under arg_show, the key onCreate reads from both the arguments and a saved
     * state bundle. A null show makes setShow create a new one on the first preview.
     */
    public static CreateShowFragment newInstance(Show show) {
        CreateShowFragment fragment = new CreateShowFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_show", show);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WaveItRepository repo = new WaveItRepository(getContext());
        userRepository = new UserRepository(getActivity());
        // Source of the preview request sent in startPreview.
        transactionsApi = ((MainApplication) getActivity().getApplication()).getTransactionsApi();
        // Loading dialog shown while a preview is requested; prepareCommands dismisses it when the
        // last column is ready, and onError dismisses it on failure.
        progressDialog = CustomAlertDialog.createLoadingDialog(getActivity());
        commandTypes = getResources().getStringArray(R.array.commandTypes);
        // Read once here. addLight and addFlash index it at 0 and 3, so it must hold at least four
        // effects.
        effects = repo.getEffects();
        if (getArguments() != null) {
            show = getArguments().getParcelable("arg_show");
        }
        // A saved state bundle, when present, replaces the show taken from the arguments.
        if (savedInstanceState != null) {
            show = savedInstanceState.getParcelable("arg_show");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_show, container, false);
        relativePreview = (RelativeLayout) view.findViewById(R.id.relativePreview);
        msgYour = (TextView) view.findViewById(R.id.msgYour);
        TextView waveLengthText = (TextView) view.findViewById(R.id.waveLength);
        duration = (TextView) view.findViewById(R.id.duration);
        RelativeLayout repeatView = (RelativeLayout) view.findViewById(R.id.repeat);
        repeatText = (TextView) view.findViewById(R.id.repeatText);
        repeatNum = (TextView) view.findViewById(R.id.repeatNum);
        btnPlay = (ImageView) view.findViewById(R.id.btnPlay);
        btnStop = (ImageView) view.findViewById(R.id.btnStop);
        linearRows = (LinearLayout) view.findViewById(R.id.linearRows);
        Typeface fontLt = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueBold.ttf");
        msgYour.setTypeface(fontLt);
        waveLengthText.setTypeface(fontLt);
        duration.setTypeface(fontBold);
        repeatText.setTypeface(fontLt);
        repeatNum.setTypeface(fontBold);
        // Cell sizes depend on the measured size of linearRows, so the grid is built in the first
        // global layout callback. The listener removes itself straight away, which builds the grid
        // only once.
        ViewTreeObserver vto = linearRows.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    linearRows.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Eight columns with a 1 dp margin on each side use 16 dp, and the rest is
                    // split evenly. For example, a width of 360 dp gives (360 - 16) / 8 = 43 dp
                    // per cell.
                    viewWidth = (pxToDp(linearRows.getWidth()) - 8 * 2) / 8;
                    // Three rows with 1 dp top and bottom margins use 6 dp. For example, a height
                    // of 120 dp gives (120 - 6) / 3 = 38 dp per cell.
                    viewHeight = (pxToDp(linearRows.getHeight()) - 1 * 3 * 2) / 3;
                    AddPreviewCells();
                }
            });
        }
        repeatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locked during playback. The count cycles 1, 2, 3, 4, 5 and then back to 1, and
                // the shown total is refreshed after each tap.
                if (!isPlaying && repeatNum.getText() != null) {
                    int value = Integer.parseInt(repeatNum.getText().toString());
                    if (value < 5) {
                        value += 1;
                    } else {
                        value = 1;
                    }
                    repeatNum.setText(String.valueOf(value));
                    updateShowDuration();
                }
            }
        });
        View.OnClickListener previewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The show is rebuilt from the current lists on every tap, so the preview reflects
                // the latest edits; with no real moments it stays as it was.
                CreateShowFragment.this.show = setShow(CreateShowFragment.this.show);

                //start animation
                if (CreateShowFragment.this.show != null && CreateShowFragment.this.show.getCommandsList() != null && CreateShowFragment.this.show.getCommandsList().size() > 0) {
                    // Ignored while a preview is running. Selections and edit menus are cleared
                    // first, so nothing is being edited while the lists scroll on their own.
                    if (!isPlaying) {
                        deselectMoments();
                        deselectSounds();
                        ((CreateShowActivity) getActivity()).hideEditMenu();
                        ((CreateShowActivity) getActivity()).hideEditMenuFlash();
                        ((CreateShowActivity) getActivity()).hideEditSoundMenu();

                        startPreview();
                    }
                }
            }
        };
        btnPlay.setOnClickListener(previewListener);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTasks();
            }
        });
        // Tapping the preview area starts a preview exactly as the play button does.
        relativePreview.setOnClickListener(previewListener);
        RelativeLayout relativeOut = (RelativeLayout) view.findViewById(R.id.relativeOut);
        // Taps outside the lists clear all selections and close every edit menu.
        relativeOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof CreateShowActivity) {
                    deselectMoments();
                    deselectSounds();
                    ((CreateShowActivity) getActivity()).hideEditMenu();
                    ((CreateShowActivity) getActivity()).hideEditMenuFlash();
                    ((CreateShowActivity) getActivity()).hideEditSoundMenu();
                }
            }
        });

        // These two blank entries are the ends of the list, and every loop over real moments skips
        // the first and last entries because of them.
        momentsList = new ArrayList<>();
        momentsList.add(new Moment(0, 0, false, "", -1));
        momentsList.add(new Moment(0, 0, false, "", -1));

        if (momentAdapter == null && (view.findViewById(R.id.momentsList) instanceof RecyclerView)) {
            recyclerViewMoments = (RecyclerView) view.findViewById(R.id.momentsList);
            recyclerViewMoments.setNestedScrollingEnabled(false);
            // reverseLayout is true, so position 0 sits at the right edge in a left-to-right
            // layout and index 1, where new items go, appears next to it. isScrollEnabled can lock
            // horizontal scrolling.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true) {
                @Override
                public boolean canScrollHorizontally() {
                    return isScrollEnabled && super.canScrollHorizontally();
                }
            };
            momentAdapter = new MomentsAdapter((CreateShowActivity) getActivity(), momentsList, effects);
            recyclerViewMoments.setLayoutManager(layoutManager);
            recyclerViewMoments.setAdapter(momentAdapter);
        }

        // Same two blank end entries as the moments list.
        soundsList = new ArrayList<>();
        soundsList.add(new Sound(-1, "", "", 0));
        soundsList.add(new Sound(-1, "", "", 0));

        if (soundAdapter == null && (view.findViewById(R.id.soundsList) instanceof RecyclerView)) {
            recyclerViewSounds = (RecyclerView) view.findViewById(R.id.soundsList);
            recyclerViewSounds.setNestedScrollingEnabled(false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true) {
                @Override
                public boolean canScrollHorizontally() {
                    return isScrollEnabled && super.canScrollHorizontally();
                }
            };
            recyclerViewSounds.setLayoutManager(layoutManager);
            soundAdapter = new SoundsAdapter((CreateShowActivity) getActivity(), soundsList);
            recyclerViewSounds.setAdapter(soundAdapter);

            // A swipe on the selected sound resizes it by one moment per gesture. The direction
            // comes from onSlideRight or onSlideLeft, and the step comes from comparing the start
            // and end positions with the sound's index.
            recyclerViewSounds.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), new RecyclerItemTouchListener.OnItemGestureListener() {
                @Override
                public void onItemClick(View view, int position) {
                    currentPosition = position;
                }

                @Override
                public void onStart(int position) {
                    startPos = position;
                }

                // Chooses the resize when the gesture ends. Slide right: starting on the sound and
                // ending at a lower index extends it (increaseRight); starting at or above it and
                // ending on it shortens it (decreaseRight). Slide left mirrors this with higher
                // indices. Example: sound at index 3, slide right from 3 to 2, calls
                // increaseRight.
                public void onFinish(int position) {
                    if (((CreateShowActivity) getActivity()).currentSound != null) {
                        int currentPos = getSoundIndexById(((CreateShowActivity) getActivity()).currentSound.getSoundId());
                        Log.w("LIST_ITE", "onStart on:" + String.valueOf(startPos));
                        Log.w("LIST_ITE", "onFinish on:" + String.valueOf(position));
                        Log.w("LIST_ITE", "currentPos:" + String.valueOf(currentPos));
                        if (slide == 0) {
                            if (startPos == currentPos && position < currentPos) {
                                Log.w("LIST_ITE", "increaseRight");
                                increaseRight(((CreateShowActivity) getActivity()).currentSound);
                            } else if (startPos >= currentPos && position == currentPos) {
                                Log.w("LIST_ITE", "decreaseRight");
                                decreaseRight(((CreateShowActivity) getActivity()).currentSound);
                            }
                        } else if (slide == 1) {
                            if (startPos == currentPos && position > currentPos) {
                                Log.w("LIST_ITE", "increaseLeft");
                                increaseLeft(((CreateShowActivity) getActivity()).currentSound);
                            } else if (startPos <= currentPos && position == currentPos) {
                                Log.w("LIST_ITE", "decreaseLeft");
                                decreaseLeft(((CreateShowActivity) getActivity()).currentSound);
                            }
                        }
                    }
                    // Reset after every gesture, so a later gesture with no slide callback changes
                    // nothing.
                    slide = -1;
                }
            }) {
                @Override
                public boolean onSlideRight(float dX, float dY) {
                    // Only a selected current sound arms a resize; both slide callbacks return
                    // true either way.
                    Sound sound = ((CreateShowActivity) getActivity()).currentSound;
                    if (sound != null && sound.isSelected()) {
                        slide = 0;
                        Log.w("LIST_ITE", "onSlideRight");
                    }
                    return true;
                }

                @Override
                public boolean onSlideLeft(float dX) {
                    Sound sound = ((CreateShowActivity) getActivity()).currentSound;
                    if (sound != null && sound.isSelected()) {
                        slide = 1;
                        Log.w("LIST_ITE", "onSlideLeft current:" + String.valueOf(currentPosition));
                    }
                    return true;
                }
            });
        }

        // One listener on both lists lets either list mirror the other's drag.
        recyclerViewMoments.addOnScrollListener(scrollListener);
        recyclerViewSounds.addOnScrollListener(scrollListener);

        //load existing show
        if (show != null) {
            // The stored repeat count is shown as it is, and the repeat button cycles on from
            // there.
            repeatNum.setText(String.valueOf(show.getRepeatEffects()));
            if (show.getCommandsList() != null && show.getCommandsList().size() > 0) {
                msgYour.setText(getString(R.string.msg_tap_preview));
                // Commands are read in order and each moment goes in at index 1, so the first
                // command ends up at the highest real index, which is the order setShow reads
                // back.
                for (int i = 0; i < show.getCommandsList().size(); i++) {
                    DirectorCommand command = show.getCommandsList().get(i);

                    // Each loaded moment uses two ids: this one, and the one set just before
                    // insertion below, which is the id it keeps.
                    Moment moment = new Moment(command.getIntColor(), command.getDuration(), false, command.getType(), momentsIdCount);
                    momentsIdCount++;
                    // Consecutive commands with the same sound name share one sound, because
                    // soundsList index 1 holds the sound made for the previous command. Example:
                    // sounds x, x, then none give one sound x over two moments and one unnamed
                    // sound over the third.
                    if (!command.getSound().isEmpty()) {
                        // A size above 2 means at least one real sound exists.
                        if (soundsList.size() > 2 && command.getSound().equals(soundsList.get(1).getName())) {
                            Sound sound = soundsList.get(1);
                            sound.setDuration(sound.getDuration() + moment.getDuration());
                            moment.setSoundId(sound.getSoundId());
                            sound.getMoments().add(moment);
                        } else {
                            // A name that matches none of the host's sound options leaves the
                            // moment without a sound entry.
                            for (Sound optionSound : ((CreateShowActivity) getActivity()).soundsOptionsList) {
                                if (command.getSound().equals(optionSound.getName())) {
                                    Sound sound = new Sound(optionSound.getLabel(), optionSound.getName(), moment.getDuration(), optionSound.getColor());
                                    sound.setSoundId(soundsIdCount);
                                    soundsIdCount++;
                                    moment.setSoundId(sound.getSoundId());
                                    sound.getMoments().add(moment);
                                    soundsList.add(1, sound);
                                    break;
                                }
                            }

                        }
                    } else {
                        // A command without a sound still gets its own unnamed sound, so the
                        // moment has an entry in soundsList.
                        Sound sound = new Sound(soundsIdCount, "", "", moment.getDuration());
                        sound.setSelected(false);
                        soundsIdCount++;
                        moment.setSoundId(sound.getSoundId());
                        sound.getMoments().add(moment);
                        soundsList.add(1, sound);
                    }
                    moment.setMomentId(momentsIdCount);
                    momentsIdCount++;
                    momentsList.add(1, moment);
                }
                updateShowDuration();
                // Scrolling both lists back to position 0 and refreshing the adapters is posted 50
                // ms later, after onCreateView has returned the view.
                Handler scrollHandler = new Handler();
                scrollHandler.postDelayed(new Runnable() {
                    public void run() {
                        scrollLists();
                    }
                },50);
            }
        }
        return view;
    }

    /**
     * Extends the selected sound with the moment at the next lower index below its first moment,
     * when that moment has an unnamed sound. It needs free time, which is time in moments not
     * covered by named sounds. For example, moments totalling 10 with named sounds covering 7
     * leave 3.
     */
    public void increaseRight(Sound sound) {
        int freeDuration = getShowDuration() - getSoundsDuration();
        if (sound != null && sound.isSelected() && freeDuration > 0) {
            Moment momentSearch = sound.getMoments().get(0);//first
            // i - 1 can reach the blank entry at index 0; the effect-id check below rejects it.
            for (int i = 1; i <= momentsList.size() - 2; i++) {
                Moment moment = momentsList.get(i);
                if (momentSearch.getMomentId() == moment.getMomentId()) {
                    Moment prevMoment = momentsList.get(i - 1);
                    // getSoundIndexById returns 0 for an unknown id, so a moment with no sound
                    // entry resolves to the blank entry at index 0.
                    Sound prevSound = soundsList.get(getSoundIndexById(prevMoment.getSoundId()));
                    if (prevSound.getName().isEmpty() && !prevMoment.getEffectId().isEmpty()) {
                        prevMoment.setSoundId(sound.getSoundId());
                        sound.getMoments().add(0, prevMoment);
                        sound.setDuration(sound.getDuration() + prevMoment.getDuration());
                        // The neighbour's unnamed sound is removed. If it covered other moments as
                        // well, addEmptySound rebuilds one unnamed sound over the unassigned
                        // moments before the first named sound.
                        soundsList.remove(prevSound);
                        if (prevSound.getMoments().size() > 1)
                            addEmptySound();

                        soundAdapter.notifyDataSetChanged();
                        // deselectSounds clears every selection and unlocks scrolling, so the
                        // sound is selected and made current again before scrolling is locked.
                        deselectSounds();
                        sound.setSelected(true);
                        ((CreateShowActivity) getActivity()).currentSound = sound;
                        soundAdapter.notifyDataSetChanged();
                        setScrollEnable(false);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Moves the sound's last moment, the one with the highest momentsList index, into a new
     * unnamed sound just after it. It needs two or more moments, so the sound never becomes empty.
     * Example: a sound over moments 5 and 7 keeps 5, and loses 7 and its duration to a new sound.
     */
    public void decreaseRight(Sound sound) {
        if (sound != null && sound.isSelected() && sound.getMoments().size()>1) {
            Moment momentSearch = sound.getMoments().get(sound.getMoments().size()-1);//last
            for (int i = momentsList.size() - 2; i > 0; i--) {
                Moment moment = momentsList.get(i);
                if (momentSearch.getMomentId() == moment.getMomentId()) {
                    sound.getMoments().remove(sound.getMoments().size()-1);//delete last
                    sound.setDuration(sound.getDuration() - moment.getDuration());
                    Sound newSound = new Sound(soundsIdCount, "", "", moment.getDuration());
                    soundsIdCount++;
                    newSound.setSelected(false);
                    moment.setSoundId(newSound.getSoundId());
                    newSound.getMoments().add(moment);
                    int index = getSoundIndexById(sound.getSoundId());
                    // index + 1 places the new sound right after the shortened one, which keeps
                    // soundsList in momentsList order.
                    soundsList.add(index+1, newSound);
                    soundAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Extends the selected sound with the moment after its last one, when that moment's sound is
     * unnamed. Needs at least two real moments, or four entries counting the placeholders. The
     * effect-id check stops the trailing placeholder from being taken.
     */
    public void increaseLeft(Sound sound) {
        if (sound != null && sound.isSelected() && momentsList.size()>=4) {
            Moment momentSearch = sound.getMoments().get(sound.getMoments().size()-1);//last
            for (int i = momentsList.size() - 2; i > 0; i--) {
                Moment moment = momentsList.get(i);
                if (momentSearch.getMomentId() == moment.getMomentId()) {
                    Moment nextMoment = momentsList.get(i+1);
                    if (!nextMoment.getEffectId().isEmpty()) {
                        Sound nextSound = soundsList.get(getSoundIndexById(nextMoment.getSoundId()));
                        if (nextSound.getName().isEmpty()) {
                            nextMoment.setSoundId(sound.getSoundId());
                            sound.getMoments().add(nextMoment);
                            sound.setDuration(sound.getDuration() + nextMoment.getDuration());
                            soundsList.remove(nextSound);
                            soundAdapter.notifyDataSetChanged();
                        }
                    }
                    // The loop ends at the sound's last moment whether or not it was extended, so
                    // each call takes one moment at most.
                    break;
                }
            }
        }
    }

    /**
     * Mirror of decreaseRight for the first moment, the one with the lowest index. The new unnamed
     * sound goes in just before the shortened sound, which keeps soundsList in momentsList order.
     */
    public void decreaseLeft(Sound sound) {
        if (sound != null && sound.isSelected() && sound.getMoments().size()>1) {
            Moment momentSearch = sound.getMoments().get(0);//first
            for (int i = 1; i <= momentsList.size() - 2; i++) {
                Moment moment = momentsList.get(i);
                if (momentSearch.getMomentId() == moment.getMomentId()) {
                    sound.getMoments().remove(0);//delete first
                    sound.setDuration(sound.getDuration() - moment.getDuration());
                    Sound newSound = new Sound(soundsIdCount, "", "", moment.getDuration());
                    soundsIdCount++;
                    newSound.setSelected(false);
                    moment.setSoundId(newSound.getSoundId());
                    newSound.getMoments().add(moment);
                    int index = getSoundIndexById(sound.getSoundId());
                    soundsList.add(index, newSound);
                    soundAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Adds a selected moment at index 1 with a random colour and the effect at index 0, and makes
     * it the host's current moment. The given view must contain colorView and btnColor, which are
     * bound to this moment. addEmptySound then regroups the unassigned moments.
     */
    public void addLight(View view, int duration) {
        msgYour.setText(getString(R.string.msg_tap_preview));
        final Moment moment = new Moment(getRandomColor(), duration, true, effects.get(0).getId(), momentsIdCount);
        momentsIdCount++;
        ((CreateShowActivity) getActivity()).currentMoment = moment;
        Log.w("LIST_ITE", "addLight momentID:" + String.valueOf(moment.getMomentId()));
        momentsList.add(1, moment);
        updateShowDuration();
        final View colorView = view.findViewById(R.id.colorView);
        ((GradientDrawable) colorView.getBackground()).setColor(moment.getColor());
        RelativeLayout btnColor = (RelativeLayout) view.findViewById(R.id.btnColor);
        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(colorView, moment);
            }
        });
        addEmptySound();
    }

    /**
     * Like addLight but with the effect at index 3, a fixed colour value and no colour controls to
     * bind.
     */
    public void addFlash(int duration) {
        msgYour.setText(getString(R.string.msg_tap_preview));
        final Moment moment = new Moment(-1, duration, true, effects.get(3).getId(), momentsIdCount);
        momentsIdCount++;
        ((CreateShowActivity) getActivity()).currentMoment = moment;
        momentsList.add(1, moment);
        updateShowDuration();
        addEmptySound();
    }

    /**
     * Creates a named sound from the first sound option and gives it the unassigned moments from
     * index 1 onward, up to a moment whose sound has a name. With no free time, a light or flash
     * moment is added first (chosen by showType) and deselected. The sound's duration is the sum of
     * the moments it takes.
     */
    public void addSound(View view, int duration) {
        int freeDuration = getShowDuration() - getSoundsDuration();
        // addLight and addFlash end with addEmptySound, so the new moment at index 1 has an
        // unnamed sound, and the loop below takes it.
        if (freeDuration == 0) {
            if (((CreateShowActivity) getActivity()).showType == 0)
                addLight(view, duration);
            else
                addFlash(duration);
            ((CreateShowActivity) getActivity()).currentMoment.setSelected(false);
        }
        Sound option = ((CreateShowActivity) getActivity()).soundsOptionsList.get(0);
        Sound sound = new Sound(option.getLabel(), option.getName(), 0, option.getColor());
        sound.setSoundId(soundsIdCount);
        soundsIdCount++;
        sound.setSelected(true);
        ((CreateShowActivity) getActivity()).currentSound = sound;
        // The run starts at the newest moment, and the first moment with a named sound ends it, so
        // a new sound only takes unassigned moments next to index 1.
        for (int i = 1; i < momentsList.size()-1; i++) {
            Moment moment = momentsList.get(i);
            int index = getSoundIndexById(moment.getSoundId());
            Sound momentSound = soundsList.get(index);
            if(momentSound.getName().isEmpty()) {
                moment.setSoundId(sound.getSoundId());
                sound.getMoments().add(moment);
                sound.setDuration(sound.getDuration() + moment.getDuration());
                Log.w("LIST_ITE", "addSound momentID:" + String.valueOf(moment.getMomentId()));
            }else break;
        }
        // deleteEmptySound runs before the insert, which removes the unnamed sounds whose moments
        // were just taken. The new sound goes to index 1 and stays selected with scrolling locked,
        // ready to be resized.
        if(sound.getMoments().size() > 0) {
            deleteEmptySound();
            soundsList.add(1, sound);
            soundAdapter.notifyDataSetChanged();
            momentAdapter.notifyDataSetChanged();
            setScrollEnable(false);
            ((CreateShowActivity) getActivity()).showEditSoundMenu();
        }else if(freeDuration > 0){
            if (((CreateShowActivity) getActivity()).showType == 0)
                addLight(view, duration);
            else
                addFlash(duration);
            addSound(view, duration);
        }
    }

    /**
     * Replaces the unnamed sounds at the front with one unnamed sound whose duration is all the
     * free time. That sound claims every moment with an effect id, from the start of momentsList
     * up to the first moment with a named sound. Example: moments of 4 and 3 before a named sound
     * of 5 give a total of 12 and an unnamed sound of 7.
     */
    public void addEmptySound() {
        deleteEmptySound();
        int freeDuration = getShowDuration() - getSoundsDuration();
        if (freeDuration > 0) {
            Sound soundEmpty = new Sound(soundsIdCount, "", "", freeDuration);
            soundsIdCount++;
            soundEmpty.setSelected(false);
            ((CreateShowActivity) getActivity()).currentSound = null;
            for (Moment moment : momentsList) {
                //stop at the first moment that already has a named sound
                if(moment.getSoundId()!=0) {
                    int index = getSoundIndexById(moment.getSoundId());
                    Sound sound = soundsList.get(index);
                    if (!sound.getName().isEmpty()) {
                        break;
                    }
                }
                    // The blank end entries have empty effect ids, so they are never added.
                    if (!moment.getEffectId().isEmpty()) {
                        moment.setSoundId(soundEmpty.getSoundId());
                        soundEmpty.getMoments().add(moment);
                    }

            }
            soundsList.add(1, soundEmpty);
            soundAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the run of sounds that have neither a name nor a label, straight after the first
     * blank entry. It stops at the first named or labelled sound, and sounds further on are kept.
     * Example: blank, empty, empty, x, blank becomes blank, x, blank.
     */
    public void deleteEmptySound() {
        if (soundsList.size() > 2) {
            int countDel = 0;
            for (int i = 1; i < soundsList.size() - 1; i++) {
                Sound sound = soundsList.get(i);
                if (!sound.getName().isEmpty() || !sound.getLabel().isEmpty())
                    break;
                else countDel++;
            }
            //remove
            while (countDel > 0) {
                soundsList.remove(1);
                countDel--;
            }
        }
    }

    /**
     * Fully opaque colour with each channel drawn uniformly from 0 to 255.
     */
    public int getRandomColor() {
        int colorR, colorG, colorB;
        Random r = new Random();
        colorR = r.nextInt(256);//0-255
        colorG = r.nextInt(256);
        colorB = r.nextInt(256);
        return Color.argb(255, colorR, colorG, colorB);
    }

    /**
     * Sums real moment durations only; repeats are not counted here.
     */
    public int getShowDuration() {
        int totalDuration = 0;
        for (int i = 1; i < momentsList.size() - 1; i++) {
            Moment moment = momentsList.get(i);
            totalDuration += moment.getDuration();
        }
        return totalDuration;
    }

    /**
     * Only named sounds count, so getShowDuration minus this is the time not yet covered by a real
     * sound.
     */
    public int getSoundsDuration() {
        int totalDuration = 0;
        for (int i = 1; i < soundsList.size() - 1; i++) {
            if(!soundsList.get(i).getName().isEmpty())//skip empty sounds
                totalDuration += soundsList.get(i).getDuration();
        }
        return totalDuration;
    }

    /**
     * Example: moments of 3 and 2 with a repeat of 3 show 15 followed by Constants.TIME_UNIT.
     */
    public void updateShowDuration() {
        String auxDuration = String.valueOf(getShowDuration() * getRepeatValue()) + Constants.TIME_UNIT;
        duration.setText(auxDuration);
    }

    /**
     * Falls back to 1 only when the text is null; otherwise the text must parse as an integer.
     */
    private int getRepeatValue() {
        int repeat = 1;
        if (repeatNum.getText() != null) {
            repeat = Integer.parseInt(repeatNum.getText().toString());
        }
        return repeat;
    }

    public void deselectMoments() {
        for (Moment moment : momentsList) {
            moment.setSelected(false);
        }
        momentAdapter.notifyDataSetChanged();
    }

    /**
     * Also unlocks scrolling, which addSound and increaseRight lock while a sound is selected for
     * resizing.
     */
    public void deselectSounds() {
        for (Sound sound : soundsList) {
            sound.setSelected(false);
        }
        setScrollEnable(true);
        soundAdapter.notifyDataSetChanged();
    }

    /**
     * The picker opens at the moment's colour. Tapping its new-colour panel closes it and writes
     * the colour to the moment, the swatch and the moments list.
     */
    public void showColorPicker(final View colorView, final Moment moment) {
        final ColorPickerDialog dialog = new ColorPickerDialog(getContext(), moment.getColor());
        dialog.mNewColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int color = ((ColorPickerPanelView) v).getColor();
                ((GradientDrawable) colorView.getBackground()).setColor(color);
                moment.setColor(color);
                momentAdapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    /**
     * Deletes the first selected moment. If its sound covers only that moment, the sound is marked
     * selected and removed through deleteSound; otherwise the moment is cut out of its sound. In
     * the first case index stays -1, so the block below leaves the sound alone.
     */
    public void deleteMoment() {
        int index = -1;
        int momentIndex = -1;
        int soundIndex = -1;
        Sound sound = null;
        for (int i = 0; i < momentsList.size(); i++) {
            Moment moment = momentsList.get(i);
            if (moment.isSelected()) {
                momentIndex = i;
                soundIndex = getSoundIndexById(moment.getSoundId());
                sound = soundsList.get(soundIndex);
                if (sound.getMoments().size() == 1) {//the sound only holds this moment
                    sound.setSelected(true);
                    deleteSound(true);
                } else { //find the moment inside its sound
                    for (int j = 0; j < sound.getMoments().size(); j++) {
                        Moment momentSearch = sound.getMoments().get(j);
                        if (momentSearch.getMomentId() == moment.getMomentId()) {
                            index = j;
                            break;
                        }
                    }
                }
                break;
            }
        }

        if (momentIndex != -1) {
            momentsList.remove(momentIndex);
            updateShowDuration();
            if (index != -1) {
                // The moment's duration is read from the sound before it is removed there.
                sound.setDuration(sound.getDuration() - sound.getMoments().get(index).getDuration());
                sound.getMoments().remove(index);
                soundAdapter.notifyItemChanged(soundIndex);
            }
            // Only the two blank entries remain, so the first message comes back.
            if (momentsList.size() <= 2){
                msgYour.setText(getString(R.string.msg_preview));
            }
        }
    }

    /**
     * Linear search over soundsList. A missing id gives 0, the blank first entry, never -1, so
     * callers always get a usable index.
     */
    public int getSoundIndexById(int id) {
        int index = 0;
        for (int i = 0; i < soundsList.size(); i++) {
            Sound sound = soundsList.get(i);
            if (sound.getSoundId() == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Builds one DirectorCommand for each moment whose effect id matches an effect, counting down
     * from the last real moment so that the oldest comes first. If only the blank entries remain,
     * the given show is returned unchanged, and that show may be null. The repeat count is copied
     * onto the show.
     */
    public Show setShow(Show show) {
        ArrayList<DirectorCommand> commands = new ArrayList<>();
        if (momentsList != null && momentsList.size() > 2) {
            for (int i = momentsList.size() - 2; i >= 0; i--) {
                Moment moment = momentsList.get(i);
                for (Effect effect : effects) {
                    if (moment.getEffectId().equals(effect.getId())) {
                        String color = "";
                        String sound = "";
                        if (effect.isAcceptsColors()) {
                            // The alpha is dropped and six uppercase hex digits remain; for
                            // example, 0xFF12AB34 becomes 12AB34.
                            color = String.format("#%06X", (0xFFFFFF & moment.getColor())).replace("#", "");
                        }
                        if (effect.isAcceptsSound()) {
                            if (moment.getSoundId() != 0) {
                                // A sound name is sent only when the effect accepts sound and the
                                // sound has both a label and a name; the blank entry that unknown
                                // ids resolve to has neither.
                                Sound  assignedSound = soundsList.get(getSoundIndexById(moment.getSoundId()));
                                if (!assignedSound.getLabel().isEmpty() && !assignedSound.getName().isEmpty())
                                    sound = assignedSound.getName();
                            }
                        }
                        DirectorCommand command = new DirectorCommand(color, moment.getDuration(), sound, moment.getEffectId());
                        commands.add(command);
                        break;
                    }
                }
            }
            // A new show takes its type from the host's showType: 0 gives a light show, any other
            // value a flash show.
            if (show == null) {
                show = new Show();
                if (((CreateShowActivity) getActivity()).showType == 0)
                    show.setType("light_show");
                else
                    show.setType("flash_show");
            }
            show.setCommandsList(commands);
            show.setRepeatEffects(getRepeatValue());
        }
        return show;
    }

    /**
     * Position 0 is where the newest items sit in these reversed lists.
     */
    public void scrollLists() {
        recyclerViewMoments.scrollToPosition(0);
        recyclerViewSounds.scrollToPosition(0);
        momentAdapter.notifyDataSetChanged();
        soundAdapter.notifyDataSetChanged();
    }

    /**
     * Acts on the first selected sound. With true the entry is removed; with false it stays but
     * loses its name and label, so it counts as unnamed and its moments become free time.
     */
    public void deleteSound(boolean deleteMomentsFromList) {
        int index = -1;
        for (int i = 0; i < soundsList.size(); i++) {
            Sound sound = soundsList.get(i);
            if (sound.isSelected()) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            if(deleteMomentsFromList){
                soundsList.remove(index);
            }else {
                Sound sound = soundsList.get(index);
                sound.setSelected(false);
                sound.setName("");
                sound.setLabel("");
            }
            soundAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Copies the new duration onto the matching moment inside that moment's sound, and sets the
     * sound's duration to the sum of its moments.
     */
    public void updateSound(Moment momentToUpdate) {
        int soundIndex = getSoundIndexById(momentToUpdate.getSoundId());
        Sound sound = soundsList.get(soundIndex);
        int soundDuration = 0;
        for (Moment moment : sound.getMoments()) {
            if(moment.getMomentId() == momentToUpdate.getMomentId()) {
                moment.setDuration(momentToUpdate.getDuration());
            }
            soundDuration += moment.getDuration();
        }
        sound.setDuration(soundDuration);
        soundAdapter.notifyItemChanged(soundIndex);
    }

    /**
     * Needs a connection. Sends the current show with the user's UUID and keeps the loading dialog
     * up while the request runs; when the response carries commands, it switches to playback.
     */
    private void startPreview() {

        if (ConnectivityReceiver.isConnected()) {

            Observable<CommandsPreviewResponse> observable = transactionsApi.getPreview(ShowRequest.createPreview(userRepository.getUserUUID(), show));
            progressDialog.show();
            // The retry resubscribes up to three more times before onError is reached. The
            // subscription is kept so onDestroy can cancel it.
            subscription = observable.subscribeOn(Schedulers.io())
                    .retry(Constants.RETRY_COUNT)
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<CommandsPreviewResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable t) {
                            progressDialog.dismiss();
                            Log.e(TAG, "startPreview error: " + t.getMessage());
                            CustomAlertDialog.customAlert(getActivity(), R.string.title_error_playing_preview, R.string.msg_error_playing_preview, R.string.label_got_it);
                        }

                        @Override
                        public void onNext(CommandsPreviewResponse response) {
                            if(response != null && response.getCommands() != null) {
                                // isPlaying is set before any command is scheduled, because the
                                // scroll thread started for column 7 loops only while it is true.
                                isPlaying = true;
                                disableScrollOnTouch(true);
                                // Both lists jump to their last position, the far end of the
                                // reversed lists, before the scroll thread moves them.
                                recyclerViewMoments.scrollToPosition(momentsList.size()-1);
                                recyclerViewSounds.scrollToPosition(soundsList.size()-1);
                                btnPlay.setVisibility(View.GONE);
                                btnStop.setVisibility(View.VISIBLE);
                                //play
                                listListsCommands = new ArrayList<>();
                                commandIndex = new ArrayList<>();
                                listSoundCommands = new ArrayList<>();
                                // Every column and the sound track share one start time, 500 ms
                                // ahead of the shared clock, so each first command is still in the
                                // future when its checker starts.
                                long currentTime = MovingAverage.getCurrentTime() + 500;
                                // Only the first group of the response is used, and it must hold
                                // eight lists, one per column.
                                List<ArrayList<Command>> commands = response.getCommands().get(0);
                                // Each column's index is added before that column is prepared,
                                // because prepareCommands starts the checker at once and the
                                // checker reads it.
                                for(int column = 0; column<8; column++){
                                    commandIndex.add(0);
                                    prepareCommands(currentTime, column, commands.get(column));
                                }
                                prepareSoundCommands(currentTime, response.getSoundCommands());
                            }
                        }
                    });
        } else {
            CustomAlertDialog.customAlert(getActivity(), R.string.title_not_internet, R.string.msg_not_internet, R.string.label_got_it);
        }
    }

    /**
     * Cancels a pending preview request and the playing preview's checkers so their callbacks
     * don't reach a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Places one column's commands end to end from currentTime, each starting where the previous
     * one ends. Example: start T and durations 1000 and 500 give T to T+1000 and T+1000 to T+1500.
     * Types missing from commandTypes still take time and an id, but they are not wrapped for
     * execution.
     */
    public void prepareCommands(long currentTime, int column, ArrayList<Command> commands) {
        totalDuration = 0;
        ArrayList<Command> commandsExecute = new ArrayList<>();
        int countCommand = 0;
        for (Command command : commands) {
            //skip repeated commands
            if(!commandsExecute.contains(command)) {
                if (command.getType().equals(commandTypes[2]))//end show
                    command.setDuration(0.01);
                // Ids restart at 0 for each column and count only the commands that are kept.
                command.setCommandId(countCommand);
                countCommand++;
                command.setStartDate(new Date(currentTime));
                command.setEndDate(new Date(currentTime + command.getDuration()));

                if (command.getType().equals(commandTypes[0]))
                    commandsExecute.add(new CommandFlash(command));

                else if (command.getType().equals(commandTypes[1]))
                    commandsExecute.add(new CommandColor(command));

                else if (command.getType().equals(commandTypes[2]))
                    commandsExecute.add(new CommandEndShow(command));

                totalDuration += command.getDuration();
                currentTime = command.getEndDate().getTime();
            }
        }
        if(commandsExecute.size() > 0) {
            // Column 7 is the last one prepared. It closes the dialog, sets every grid cell to the
            // cell background and starts the scroll with this column's total duration.
            if(column == 7){
                progressDialog.dismiss();
                msgYour.setVisibility(View.GONE);
                for(int i = 0; i<cellViews.size(); i++){
                    cellViews.get(i).setBackgroundColor(getResources().getColor(R.color.backgroundCells));
                    cellSecondViews.get(i).setBackgroundColor(getResources().getColor(R.color.backgroundCells));
                }
                startScroll(totalDuration);
            }
            // The field is replaced on every call, and the checkers read it again each time they
            // reschedule.
            handler = new Handler();
            listListsCommands.add(commandsExecute);
            // Only the first command is started; each checker starts the next one when its own
            // window closes.
            executeCommands(column, commandsExecute.get(0));
        }
    }

    /**
     * Same timing rules as prepareCommands, applied to the single sound track; the commands are
     * stored in listSoundCommands and followed through soundCommandIndex.
     */
    public void prepareSoundCommands(long currentTime, ArrayList<Command> commands) {
        totalDuration = 0;
        listSoundCommands = new ArrayList<>();
        int countCommand = 0;
        for (Command command : commands) {
            //skip repeated commands
            if (!listSoundCommands.contains(command)) {
                if (command.getType().equals(commandTypes[2]))//end show
                    command.setDuration(0.01);
                command.setCommandId(countCommand);
                countCommand++;
                command.setStartDate(new Date(currentTime));
                command.setEndDate(new Date(currentTime + command.getDuration()));

                if (command.getType().equals(commandTypes[0]))
                    listSoundCommands.add(new CommandFlash(command));

                else if (command.getType().equals(commandTypes[1]))
                    listSoundCommands.add(new CommandColor(command));

                else if (command.getType().equals(commandTypes[2]))
                    listSoundCommands.add(new CommandEndShow(command));

                totalDuration += command.getDuration();
                currentTime = command.getEndDate().getTime();
            }
        }
        if (listSoundCommands.size() > 0) {
            handler = new Handler();
            executeSoundCommands(listSoundCommands.get(0));
        }
    }

    /**
     * The checker starts only if the first command still lies in the future; otherwise nothing
     * runs for this column.
     */
    public void executeCommands(int column, Command command) {
        long currentTime = MovingAverage.getCurrentTime();
        if (command.getStartDate().getTime() > currentTime) {
            Log.i(TAG, "schedule: " + command.getCommandId() + ", Date: " + command.getStartDate() + ", Long:" + command.getStartDate().getTime() + ", duration: " + String.valueOf(command.getDuration()));
            getCheckCommand(column, command).run();
        }
    }

    public void executeSoundCommands(Command command) {
        long currentTime = MovingAverage.getCurrentTime();
        if (command.getStartDate().getTime() > currentTime) {
            Log.i(TAG, "schedule: " + command.getCommandId() + ", Date: " + command.getStartDate() + ", Long:" + command.getStartDate().getTime() + ", duration: " + String.valueOf(command.getDuration()));
            getCheckSoundCommand(command).run();
        }
    }

    /**
     * Polls one command every TIME_CHECK_COMMAND ms and executes it once on the UI thread inside
     * its start-to-end window. From 200 ms before its end it hands over: it advances the column
     * index and runs the next command's checker at once. Example: a command from 1000 to 2000
     * executes between 1000 and 1800, and at 1800 the next command, starting at 2000, begins
     * polling.
     */
    public Runnable getCheckCommand(final int column, final Command command) {
        return new Runnable() {
            @Override
            public void run() {
                long startTime = command.getStartDate().getTime();
                long endTime = command.getEndDate().getTime();
                long execTime = endTime - 200;
                if (execTime <= MovingAverage.getCurrentTime()) {
                    // An end-show command that has not yet run is executed here instead of handing
                    // over.
                    if (command.getType().equals(commandTypes[2]) && !command.isExecute())
                        command.execute(null, null, column, CreateShowFragment.this, null, null, null);

                    else {
                        Command nextCommand = null;
                        int indexExecute = commandIndex.get(column) + 1;
                        commandIndex.set(column, indexExecute);
                        if (listListsCommands.get(column) != null && commandIndex.get(column) < listListsCommands.get(column).size())
                            nextCommand = listListsCommands.get(column).get(commandIndex.get(column));

                        // A colour or flash command with a sound is cancelled at hand-over unless
                        // the next command has the same non-empty sound.
                        if (command.getType().equals(commandTypes[1])) {
                            if (command.getSound() != null && !command.getSound().isEmpty()) {
                                if (nextCommand == null || nextCommand.getSound() == null || nextCommand.getSound().isEmpty() || (nextCommand.getSound() != null && !command.getSound().equals(nextCommand.getSound()))) {
                                    ((CommandColor) command).cancel();
                                    Log.w("COLOR_COMMAND", "cancel");
                                }
                            }
                        } else if (command.getType().equals(commandTypes[0])) {
                            if (command.getSound() != null && !command.getSound().isEmpty()) {
                                if (nextCommand == null || nextCommand.getSound() == null || nextCommand.getSound().isEmpty() || (nextCommand.getSound() != null && !command.getSound().equals(nextCommand.getSound()))) {
                                    ((CommandFlash) command).cancel();
                                    Log.w("FLASH_COMMAND", "cancel");
                                }
                            }
                        }
                        if (nextCommand != null)
                            getCheckCommand(column, nextCommand).run();
                    }
                } else if (startTime <= MovingAverage.getCurrentTime() && endTime > MovingAverage.getCurrentTime() && !command.isExecute()) {
                    // The command runs on the UI thread, and any exception is logged without
                    // ending the polling.
                    CreateShowFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                command.execute(null, null, column, CreateShowFragment.this, null, null, null);
                                Log.i(TAG, "execute : " + command.getType() + ", " + String.valueOf(command.getCommandId()));
                            } catch (Exception e) {
                                String message = getString(R.string.log_msg_error, "getCheckCommand()", e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : "Empty message");
                                Log.e(TAG, message);
                            }
                        }
                    });
                }
                // Rescheduling ends once the hand-over time has passed or onDestroy has cleared
                // the handler.
                if (handler != null && execTime >= MovingAverage.getCurrentTime())
                    handler.postDelayed(this, TIME_CHECK_COMMAND);
            }
        };
    }

    /**
     * Twin of getCheckCommand for the sound track: same windows and hand-over, but it uses the
     * shared soundCommandIndex and executes with column -1.
     */
    public Runnable getCheckSoundCommand(final Command command) {
        return new Runnable() {
            @Override
            public void run() {
                long startTime = command.getStartDate().getTime();
                long endTime = command.getEndDate().getTime();
                long execTime = endTime - 200;
                if (execTime <= MovingAverage.getCurrentTime()) {
                    if (command.getType().equals(commandTypes[2]) && !command.isExecute())
                        command.execute(null, null, -1, CreateShowFragment.this, null, null, null);

                    else {
                        Command nextCommand = null;
                        soundCommandIndex++;
                        if (listSoundCommands != null && soundCommandIndex < listSoundCommands.size())
                            nextCommand = listSoundCommands.get(soundCommandIndex);

                        if (command.getType().equals(commandTypes[1])) {
                            if (command.getSound() != null && !command.getSound().isEmpty()) {
                                if (nextCommand == null || nextCommand.getSound() == null || nextCommand.getSound().isEmpty() || (nextCommand.getSound() != null && !command.getSound().equals(nextCommand.getSound()))) {
                                    ((CommandColor) command).cancel();
                                    Log.w("COLOR_COMMAND", "cancel");
                                }
                            }
                        } else if (command.getType().equals(commandTypes[0])) {
                            if (command.getSound() != null && !command.getSound().isEmpty()) {
                                if (nextCommand == null || nextCommand.getSound() == null || nextCommand.getSound().isEmpty() || (nextCommand.getSound() != null && !command.getSound().equals(nextCommand.getSound()))) {
                                    ((CommandFlash) command).cancel();
                                    Log.w("FLASH_COMMAND", "cancel");
                                }
                            }
                        }
                        if (nextCommand != null)
                            getCheckSoundCommand(nextCommand).run();
                    }
                } else if (startTime <= MovingAverage.getCurrentTime() && endTime > MovingAverage.getCurrentTime() && !command.isExecute()) {
                    CreateShowFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                command.execute(null, null, -1, CreateShowFragment.this, null, null, null);
                                Log.i(TAG, "execute : " + command.getType() + ", " + String.valueOf(command.getCommandId()));
                            } catch (Exception e) {
                                String message = getString(R.string.log_msg_error, "getCheckCommand()", e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : "Empty message");
                                Log.e(TAG, message);
                            }
                        }
                    });
                }
                // Same stop rule as the column checkers.
                if (handler != null && execTime >= MovingAverage.getCurrentTime())
                    handler.postDelayed(this, TIME_CHECK_COMMAND);
            }
        };
    }

    /**
     * Ends playback. Clearing isPlaying also ends the scroll thread's loop, and touch is unlocked,
     * the lists go back to the start and the grid cells to transparent. Pending checkers on the
     * current handler are removed and sound is stopped. The indices are zeroed so the next preview
     * starts from each list's first command.
     */
    public void stopTasks() {
        isPlaying = false;
        disableScrollOnTouch(false);
        scrollLists();
        for (int i = 0; i < cellViews.size(); i++) {
            cellViews.get(i).setBackgroundColor(Color.TRANSPARENT);
            cellSecondViews.get(i).setBackgroundColor(Color.TRANSPARENT);
        }
        btnPlay.setVisibility(View.VISIBLE);
        btnStop.setVisibility(View.GONE);
        msgYour.setVisibility(View.VISIBLE);
        //cancel handlers
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        SoundEffects.getInstance().stopSound();
        //reset data
        totalDuration = 0;
        if (commandIndex != null) {
            for (int i = 0; i < commandIndex.size(); i++)
                commandIndex.set(i, 0);
        }
        soundCommandIndex = 0;
        listListsCommands = null;
    }

    /**
     * A background thread posts a smoothScrollBy to both lists every 100 ms while isPlaying holds
     * and elapsed time is at most totalDuration + 100. Example: 3000 gives 32 steps, at elapsed 0,
     * 100 and so on up to 3100.
     */
    private void startScroll(final long totalDuration) {
        float pixelsPerInterval = convertDpToPixel(35f, getActivity()) * 100 / COUNT_INTERVAL;
        elapsedMillis = 0;
        final TypedValue typedValue = new TypedValue();
        // The dimension is read as a raw float and then converted with dpToPxFloat.
        getResources().getValue(R.dimen.pixelsPerInterval, typedValue, true);
        float dim = typedValue.getFloat();

        // Pixels moved in each 100 ms step.
        final float defaultPixels = dpToPxFloat(dim);
        Log.w("pixelsPerInterval dimen", String.valueOf(dim));
        Log.w("pixelsPerInterval 1", String.valueOf(pixelsPerInterval));
        Log.w("pixelsPerInterval 2", String.valueOf(defaultPixels));
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (elapsedMillis <= totalDuration + 100 && isPlaying) {
                    elapsedMillis = elapsedMillis + COUNT_INTERVAL / 10; //100ms
                    handlerProgress.post(new Runnable() {
                        @Override
                        public void run() {
                            // The scroll listener ignores scrolls during playback, so moving both
                            // lists here is not doubled by the mirroring.
                            recyclerViewMoments.smoothScrollBy((int) defaultPixels, 0);
                            recyclerViewSounds.smoothScrollBy((int) defaultPixels, 0);
                        }
                    });
                    try {
                        Thread.sleep(COUNT_INTERVAL / 10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Uses the density bucket: px = dp × densityDpi / 160. Example: 35 dp at 480 dpi gives 105 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Uses the physical horizontal dpi instead of the density bucket, and rounds to whole pixels.
     * Example: 10 dp at an xdpi of 320 gives 20.
     */
    public float dpToPxFloat(float dp) {
        Resources r = getContext().getResources();
        float px = Math.round(dp * (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Integer form of dpToPxFloat. AddPreviewCells passes it values made by pxToDp; both use xdpi,
     * so sizes convert back up to rounding.
     */
    public int dpToPx(int dp) {
        Resources r = getContext().getResources();
        int px = Math.round(dp * (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Inverse of dpToPx, rounded to whole dp. Example: 720 px at an xdpi of 320 gives 360 dp.
     */
    public int pxToDp(int px) {
        Resources r = getContext().getResources();
        int dp = Math.round(px / (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }

    /**
     * A listener that returns true consumes every touch, so the user cannot drag the lists during
     * playback; with false, touches pass on. Each call replaces the previous listener.
     */
    public void disableScrollOnTouch(final boolean disable) {
        recyclerViewMoments.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return disable;
            }
        });
        recyclerViewSounds.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return disable;
            }
        });
    }

    public void setScrollEnable(boolean enable) {
        isScrollEnabled = enable;
    }

    /**
     * Mirrors a user drag from one list onto the other. Only the list named in draggingView
     * forwards its deltas, so the scrollBy it triggers on the other list does not echo back.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Ignored during playback, when startScroll moves both lists itself.
            if (!isPlaying) {
                super.onScrollStateChanged(recyclerView, newState);
                if (recyclerViewMoments == recyclerView && newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    draggingView = 1;
                else if (recyclerViewSounds == recyclerView && newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    draggingView = 2;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!isPlaying) {
                super.onScrolled(recyclerView, dx, dy);
                if (draggingView == 1 && recyclerView == recyclerViewMoments) {
                    recyclerViewSounds.scrollBy(dx, dy);
                } else if (draggingView == 2 && recyclerView == recyclerViewSounds) {
                    recyclerViewMoments.scrollBy(dx, dy);
                }
            }
        }
    };

    // Add the grid of preview cells
    private void AddPreviewCells() {
        // Builds three rows of eight weighted slots. Each slot stacks two same-sized cells in a
        // RelativeLayout; one cell goes to cellViews and the other to cellSecondViews.
        cellViews = new ArrayList<>();
        cellSecondViews = new ArrayList<>();
        LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsView = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // Cells use the dp sizes from onGlobalLayout converted back to pixels, and the 1 dp
        // margins match the 16 dp and 6 dp subtracted there.
        LinearLayout.LayoutParams paramsCell = new LinearLayout.LayoutParams(
                dpToPx(viewWidth), dpToPx(viewHeight));
        paramsView.setMargins(0, dpToPx(1), 0, dpToPx(1));
        paramsCell.setMargins(dpToPx(1), 0, dpToPx(1), 0);
        // A weight sum of 8, with weight 1 for each slot, gives every column an eighth of the row.
        float weightSum = 8;

        LinearLayout linearOne = new LinearLayout(getActivity());
        LinearLayout linearTwo = new LinearLayout(getActivity());
        LinearLayout linearThree = new LinearLayout(getActivity());

        linearOne.setLayoutParams(paramsLinear);
        linearOne.setOrientation(LinearLayout.HORIZONTAL);
        linearOne.setWeightSum(weightSum);
        linearTwo.setLayoutParams(paramsLinear);
        linearTwo.setGravity(Gravity.CENTER);
        linearTwo.setOrientation(LinearLayout.HORIZONTAL);
        linearTwo.setWeightSum(weightSum);
        linearThree.setLayoutParams(paramsLinear);
        linearThree.setGravity(Gravity.CENTER);
        linearThree.setOrientation(LinearLayout.HORIZONTAL);
        linearThree.setWeightSum(weightSum);

        for (int i = 0; i < 8; i++) {
            RelativeLayout relative = new RelativeLayout(getActivity());
            relative.setLayoutParams(paramsView);
            relative.setGravity(Gravity.CENTER);

            View cellOne = new View(getActivity());
            cellOne.setLayoutParams(paramsCell);
            cellOne.setBackgroundColor(Color.TRANSPARENT);
            relative.addView(cellOne);

            View cellTwo = new View(getActivity());
            cellTwo.setLayoutParams(paramsCell);
            cellTwo.setBackgroundColor(Color.TRANSPARENT);
            relative.addView(cellTwo);

            linearOne.addView(relative);

            RelativeLayout relativeTwo = new RelativeLayout(getActivity());
            relativeTwo.setLayoutParams(paramsView);
            relativeTwo.setGravity(Gravity.CENTER);

            View cellThreeOne = new View(getActivity());
            cellThreeOne.setLayoutParams(paramsCell);
            cellThreeOne.setBackgroundColor(Color.TRANSPARENT);
            relativeTwo.addView(cellThreeOne);

            View cellThreeTwo = new View(getActivity());
            cellThreeTwo.setLayoutParams(paramsCell);
            cellThreeTwo.setBackgroundColor(Color.TRANSPARENT);
            relativeTwo.addView(cellThreeTwo);

            linearTwo.addView(relativeTwo);

            RelativeLayout relativeThree = new RelativeLayout(getActivity());
            relativeThree.setLayoutParams(paramsView);
            relativeThree.setGravity(Gravity.CENTER);

            View cellFiveOne = new View(getActivity());
            cellFiveOne.setLayoutParams(paramsCell);
            cellFiveOne.setBackgroundColor(Color.TRANSPARENT);
            relativeThree.addView(cellFiveOne);

            View cellFiveTwo = new View(getActivity());
            cellFiveTwo.setLayoutParams(paramsCell);
            cellFiveTwo.setBackgroundColor(Color.TRANSPARENT);
            relativeThree.addView(cellFiveTwo);

            linearThree.addView(relativeThree);

            // The three rows of each column are added in order, so row r of column c sits at index
            // c * 3 + r in both lists.
            cellViews.add(cellOne);
            cellViews.add(cellThreeOne);
            cellViews.add(cellFiveOne);
            cellSecondViews.add(cellTwo);
            cellSecondViews.add(cellThreeTwo);
            cellSecondViews.add(cellFiveTwo);
        }
        // Rows are attached in order, top row first.
        linearRows.addView(linearOne);
        linearRows.addView(linearTwo);
        linearRows.addView(linearThree);
    }
}
