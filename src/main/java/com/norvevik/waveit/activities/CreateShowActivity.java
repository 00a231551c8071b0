/*
 * Screen for composing a light show or flash show. It hosts CreateShowFragment, which holds the
 * moment and sound lists, and runs the bottom edit menus, the floating add menu, the help overlays
 * and the toolbar actions around it. Picking a moment or sound in the fragment calls selectMoment
 * or selectSound, which open a menu. Effect, duration and sound choices then write into the shared
 * currentMoment and currentSound and refresh the fragment's adapters. The duration row is rebuilt
 * by AddDurationOptions, which replaces viewDurations, so it must run before anything reads
 * viewDurations. Leaving, resetting and deleting go through saveShow and deleteShow, which call
 * TransactionsApi through RxJava and close the screen after a successful response.
 */
package com.norvevik.waveit.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevik.waveit.R;
import com.norvevik.waveit.api.TransactionsApi;
import com.norvevik.waveit.api.request.ShowDeleteRequest;
import com.norvevik.waveit.api.request.ShowRequest;
import com.norvevik.waveit.api.response.RestError;
import com.norvevik.waveit.api.response.ShowSetResponse;
import com.norvevik.waveit.fragments.CreateShowFragment;
import com.norvevik.waveit.models.Effect;
import com.norvevik.waveit.models.Moment;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.models.Sound;
import com.norvevik.waveit.utils.CustomAlertDialog;
import com.norvevik.waveit.utils.GPSTracker;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.RetrofitException;
import com.norvevik.waveit.utils.TypefaceSpan;
import com.norvevik.waveit.utils.UserRepository;
import com.norvevik.waveit.utils.WaveItRepository;
import com.norvevik.waveit.views.EffectsAdapter;
import com.norvevik.waveit.views.SoundsOptionsAdapter;
import com.norvevik.waveit.utils.Constants;

import java.util.ArrayList;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateShowActivity extends BaseWaveitActivity {

    private static final String TAG = CreateShowActivity.class.getName();

    /**
     * Key for the show type, used both in the launching intent and in the saved instance state, so
     * onCreate can read it the same way from either source.
     */
    private static final String ARG_SHOW_TYPE = "arg_show_type";

    /**
     * The show being edited. It is null when the screen was opened with only a type. It is
     * replaced by resetShow with a new Show, by onActivityResult with the show returned from the
     * detail screen, and by the fragment's setShow before saving.
     */
    private Show show;
    /**
     * Created in onCreate only on a first start. After recreation it stays null until
     * onRestoreInstanceState fetches it from the fragment manager, which runs after onCreate, so
     * the handlers that check it for null treat a missing fragment as not playing.
     */
    public CreateShowFragment createShowFragment;

    /**
     * Derived from the show when there is one: type "light_show" gives 0 and any other type gives
     * 1. It picks the effect subset, the edit menu, the add button and the help overlay.
     */
    public int showType; // 0  Light Show, 1 Flash Show

    /**
     * The moment the open edit menu acts on. selectEffect and selectDuration write its effect and
     * duration without a null check, so they rely on it being set first.
     */
    public Moment currentMoment;
    /**
     * Set by selectSound. selectOptionSound copies the chosen option's color, label and name into
     * it, and skips that when it is null.
     */
    public Sound currentSound;

    /**
     * The subset of completeEffects shown in the effects list: ids without "Flash" for light shows
     * and ids containing "Flash" for flash shows, matched case-sensitively.
     */
    public ArrayList<Effect> effectsList;

    /**
     * Every effect from the repository. Positions 0 and 3 are special: they pick shortDurations,
     * and they are the defaults for new light and flash moments.
     */
    public ArrayList<Effect> completeEffects;
    public ArrayList<Sound> soundsOptionsList;

    private RecyclerView recyclerView;
    private RecyclerView recyclerViewSoundsOptions;

    private EffectsAdapter effectsAdapter;

    private SoundsOptionsAdapter soundsOptionsAdapter;

    private FloatingActionButton fab;

    private RelativeLayout editMomentLightMenu;
    private RelativeLayout editMomentFlashMenu;
    private RelativeLayout editSoundMenu;
    private LinearLayout linearAddLight;
    private LinearLayout linearAddFlash;
    private LinearLayout linearAddSound;

    private RelativeLayout relativeClickMsg;
    private RelativeLayout linearFab;

    /**
     * True from showFABMenu until the next closeFABMenu. The animation-end listeners test it so
     * that an animation finishing late does not undo a newer open or close.
     */
    private boolean isFABOpen = false;

    private Typeface helveticaNeueLight;
    private Typeface helveticaNeueMedium;

    /**
     * Help overlays: relativeHelp for moments of both show types, relativeHelpSound for sounds in
     * light shows and relativeHelpSoundFlash for sounds in flash shows. Back and a tap on an
     * overlay hide it.
     */
    private RelativeLayout relativeHelp;
    private RelativeLayout relativeHelpSound;
    private RelativeLayout relativeHelpSoundFlash;

    /**
     * TextViews of the current duration row. AddDurationOptions replaces the whole list on each
     * call, so references taken before a rebuild point at views no longer on screen.
     */
    private ArrayList<TextView> viewDurations;
    private ArrayList<Integer> shortDurations;
    private ArrayList<Integer> longDurations;
    private GPSTracker gps;
    private UserRepository userRepository;
    private WaveItRepository waveItRepository;
    private TransactionsApi transactionsApi;
    /**
     * Holds the pending save. saveShow starts a new one only when this is null or unsubscribed,
     * unless it is asked to reset. onDestroy cancels it.
     */
    private Subscription subscription;
    private Subscription subscriptionDelete;
    private AlertDialog progressDialog;
    /**
     * Set when the toolbar up arrow is pressed, so onBackPressed goes straight to the leave flow
     * even with a menu or overlay open. onBackPressed clears it.
     */
    private boolean isHome = false;

    /**
     * Opens an existing show. The extra key "arg_show" is the same one used for the saved state
     * and for the detail screen's result.
     */
    public static Intent getIntent(Context context, Show show) {
        Intent intent = new Intent(context, CreateShowActivity.class);
        intent.putExtra("arg_show", show);
        return intent;
    }

    /**
     * Opens a new show of the given type, 0 for light or 1 for flash. The show field then stays
     * null.
     */
    public static Intent getIntent(Context context, int showType) {
        Intent intent = new Intent(context, CreateShowActivity.class);
        intent.putExtra(ARG_SHOW_TYPE, showType);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_show);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);


            // Re-applies the toolbar title with the medium font over its full length.
            SpannableString s = new SpannableString(toolbar.getTitle());
            s.setSpan(new TypefaceSpan(this, "HelveticaNeueMedium.ttf"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);

        }

        userRepository = new UserRepository(this);
        waveItRepository = new WaveItRepository(this);
        transactionsApi = ((MainApplication) this.getApplication()).getTransactionsApi();
        gps = new GPSTracker(this);

        // On a first start the state comes from the intent, and only here is the fragment created
        // and added. On recreation the fragment manager restores the fragment itself, so adding
        // another one would stack a second copy.
        if (savedInstanceState == null) {
            show = getIntent().getParcelableExtra("arg_show");

            if (show == null) {
                showType = getIntent().getIntExtra(ARG_SHOW_TYPE, 0);
            } else {
                showType = show.getType().equals("light_show") ? 0 : 1;
            }

            createShowFragment = CreateShowFragment.newInstance(show);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, createShowFragment)
                    .commit();
        }
        else {
            // Reads back what onSaveInstanceState wrote under the same keys.
            show = savedInstanceState.getParcelable("arg_show");
            if (show == null) {
                showType = savedInstanceState.getInt(ARG_SHOW_TYPE, 0);
            } else {
                showType = show.getType().equals("light_show") ? 0 : 1;
            }
        }

        // Sounds and effects are reloaded from the repository on every creation. effectsList
        // starts empty and is filled from completeEffects further down.
        soundsOptionsList = waveItRepository.getSounds();
        completeEffects = waveItRepository.getEffects();
        effectsList = new ArrayList<>();

        if (soundsOptionsAdapter == null) {
            // The sounds list is bound only when the view with that id is a RecyclerView.
            // Otherwise soundsOptionsAdapter stays null.
            if (findViewById(R.id.soundsOptionsList) instanceof RecyclerView) {

                recyclerViewSoundsOptions = (RecyclerView) findViewById(R.id.soundsOptionsList);

                // Create an instance of the adapter

                soundsOptionsAdapter = new SoundsOptionsAdapter(this, soundsOptionsList);

                // Bind the adapter to the RecyclerView.
                recyclerViewSoundsOptions.setAdapter(soundsOptionsAdapter);

            }
        }

        // Built once here. It is shown before deleteShow from the delete confirmation and
        // dismissed by the save and delete callbacks.
        progressDialog = CustomAlertDialog.createLoadingDialog(this);

        linearAddLight = (LinearLayout)this.findViewById(R.id.linearAddLight);
        linearAddFlash = (LinearLayout)this.findViewById(R.id.linearAddFlash);
        linearAddSound = (LinearLayout)this.findViewById(R.id.linearAddSound);

        relativeClickMsg = (RelativeLayout)this.findViewById(R.id.relativeClickMsg);

        linearFab = (RelativeLayout)this.findViewById(R.id.linearFab);

        editMomentLightMenu = (RelativeLayout)findViewById(R.id.editMomentMenu);
        editMomentFlashMenu = (RelativeLayout)findViewById(R.id.editMomentFlashMenu);
        editSoundMenu = (RelativeLayout)findViewById(R.id.editSoundMenu);

        helveticaNeueLight = Typeface.createFromAsset(getAssets(),  "fonts/HelveticaNeueLight.ttf");
        helveticaNeueMedium = Typeface.createFromAsset(getAssets(),  "fonts/HelveticaNeueMedium.ttf");

        // light show help
        relativeHelp = (RelativeLayout)this.findViewById(R.id.relativeHelp);

        TextView textHintBack = (TextView)relativeHelp.findViewById(R.id.textHintBack);
        textHintBack.setTypeface(helveticaNeueLight);
        TextView textHintNext = (TextView)relativeHelp.findViewById(R.id.textHintNext);
        textHintNext.setTypeface(helveticaNeueLight);
        TextView textHintPreview = (TextView)relativeHelp.findViewById(R.id.textHintPreview);
        textHintPreview.setTypeface(helveticaNeueLight);
        TextView textHintRepeat = (TextView)relativeHelp.findViewById(R.id.textHintRepeat);
        textHintRepeat.setTypeface(helveticaNeueLight);
        TextView textHintEdit = (TextView)relativeHelp.findViewById(R.id.textHintEdit);
        textHintEdit.setTypeface(helveticaNeueLight);
        TextView textHintDelete = (TextView)relativeHelp.findViewById(R.id.textHintDelete);
        textHintDelete.setTypeface(helveticaNeueLight);
        TextView textHintColor = (TextView)relativeHelp.findViewById(R.id.textHintColor);
        textHintColor.setTypeface(helveticaNeueLight);
        TextView textHintEffect = (TextView)relativeHelp.findViewById(R.id.textHintEffect);
        textHintEffect.setTypeface(helveticaNeueLight);
        TextView textHintDuration = (TextView)relativeHelp.findViewById(R.id.textHintDuration);
        textHintDuration.setTypeface(helveticaNeueLight);

        // flash show help
        RelativeLayout relativeItem = (RelativeLayout)findViewById(R.id.relativeItem);

        TextView duration = (TextView)relativeItem.findViewById(R.id.duration);

        TextView textHintFab = (TextView)relativeHelp.findViewById(R.id.textHintFab);

        LinearLayout helpEditMenu = (LinearLayout)findViewById(R.id.editMenu);

        LinearLayout helpEditFlashMenu = (LinearLayout)findViewById(R.id.editFlashMenu);
        TextView deleteFlash = (TextView)helpEditFlashMenu.findViewById(R.id.textHintDelete);
        deleteFlash.setTypeface(helveticaNeueLight);

        TextView effectFlash = (TextView)helpEditFlashMenu.findViewById(R.id.textHintEffect);

        effectFlash.setTypeface(helveticaNeueLight);

        TextView durationFlash = (TextView)helpEditFlashMenu.findViewById(R.id.textHintDuration);

        durationFlash.setTypeface(helveticaNeueLight);

        textHintFab.setTypeface(helveticaNeueLight);
        duration.setTypeface(helveticaNeueLight);

        // Example: an effect whose id contains "Flash" goes into effectsList only when showType is
        // 1, and every other effect only when showType is 0.
        for (Effect effect : this.completeEffects) {
            if (showType == 0 && !effect.getId().contains("Flash") ||
                    showType == 1 && effect.getId().contains("Flash")) {
                effectsList.add(effect);
            }
        }

        // The effects RecyclerView lives inside the edit menu that matches the show type, so it is
        // looked up there.
        RelativeLayout editMomentMenu = showType == 0 ? editMomentLightMenu : editMomentFlashMenu;

        // Flash shows switch the help sample item, its icon and the FAB hint to the flash look,
        // and show the flash edit-menu help instead of the light one.
        if (this.showType != 0) {

            relativeItem.setBackground(getResources().getDrawable(R.drawable.shape_moment_flash_selected));

            duration.setTextColor(getResources().getColor(R.color.showItemLeaveText));
            duration.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_solid_flash_card), null, null);
            textHintFab.setText(R.string.label_add_more_flash);
            helpEditMenu.setVisibility(View.GONE);
            helpEditFlashMenu.setVisibility(View.VISIBLE);
        }
        if (effectsAdapter == null) {
            if (editMomentMenu.findViewById(R.id.effectsList) instanceof RecyclerView) {
                recyclerView = (RecyclerView) editMomentMenu.findViewById(R.id.effectsList);

                // Create an instance of the adapter
                effectsAdapter = new EffectsAdapter(this, this.effectsList, this.completeEffects);


                // Bind the adapter to the RecyclerView.
                recyclerView.setAdapter(effectsAdapter);
            }
        }

        ImageView btnHelp = (ImageView)findViewById(R.id.btnHelp);
        ImageView btnDelete = (ImageView)findViewById(R.id.btnDelete);
        ImageView btnHide = (ImageView)findViewById(R.id.btnHide);

        ImageView btnHelpFlash = (ImageView)findViewById(R.id.btnHelpFlash);
        ImageView btnDeleteFlash = (ImageView)findViewById(R.id.btnDeleteFlash);
        ImageView btnHideFlash = (ImageView)findViewById(R.id.btnHideFlash);

        ImageView btnHelpSound = (ImageView)findViewById(R.id.btnHelpSound);
        ImageView btnDeleteSound = (ImageView)findViewById(R.id.btnDeleteSound);
        ImageView btnHideSound = (ImageView)findViewById(R.id.btnHideSound);
        TextView msgClickAddMoment = (TextView)findViewById(R.id.msgClickAddMoment);
        TextView msgHelp = (TextView)findViewById(R.id.msgHelp);
        TextView icPicker = (TextView)findViewById(R.id.icPicker);
        TextView btnFlash = (TextView)findViewById(R.id.btnFlash);

        TextView titleLightMenu = (TextView)editMomentLightMenu.findViewById(R.id.titleLightMenu);
        TextView titleFlashMenu = (TextView)editMomentFlashMenu.findViewById(R.id.titleFlashMenu);
        TextView titleSoundMenu = (TextView)editSoundMenu.findViewById(R.id.titleSoundMenu);

        msgClickAddMoment.setTypeface(helveticaNeueLight);
        msgHelp.setTypeface(helveticaNeueLight);
        icPicker.setTypeface(helveticaNeueLight);
        btnFlash.setTypeface(helveticaNeueLight);
        titleLightMenu.setTypeface(helveticaNeueLight);
        titleFlashMenu.setTypeface(helveticaNeueLight);
        titleSoundMenu.setTypeface(helveticaNeueLight);

        TextView textAddLight = (TextView)findViewById(R.id.textAddLight);
        textAddLight.setTypeface(helveticaNeueLight);
        TextView textAddFlash = (TextView)findViewById(R.id.textAddFlash);
        textAddFlash.setTypeface(helveticaNeueLight);
        TextView textAddSound = (TextView)findViewById(R.id.textAddSound);
        textAddSound.setTypeface(helveticaNeueLight);
        // Sound help
        relativeHelpSound = (RelativeLayout)this.findViewById(R.id.relativeHelpSound);

        // The sound help overlays reuse the same child ids as relativeHelp, so each lookup is
        // scoped to its overlay to reach that overlay's copy. The local variables are reused for
        // this.
        textHintBack = (TextView)relativeHelpSound.findViewById(R.id.textHintBack);

        textHintBack.setTypeface(helveticaNeueLight);
        textHintNext = (TextView)relativeHelpSound.findViewById(R.id.textHintNext);
        textHintNext.setTypeface(helveticaNeueLight);
        textHintPreview = (TextView)relativeHelpSound.findViewById(R.id.textHintPreview);
        textHintPreview.setTypeface(helveticaNeueLight);
        textHintRepeat = (TextView)relativeHelpSound.findViewById(R.id.textHintRepeat);
        textHintRepeat.setTypeface(helveticaNeueLight);
        textHintEdit = (TextView)relativeHelpSound.findViewById(R.id.textHintEdit);
        textHintEdit.setTypeface(helveticaNeueLight);
        TextView textHintEdit1 = (TextView)relativeHelpSound.findViewById(R.id.textHintEdit1);
        textHintEdit1.setTypeface(helveticaNeueLight);
        TextView textHintEditSound = (TextView)relativeHelpSound.findViewById(R.id.textHintEditSound);
        textHintEditSound.setTypeface(helveticaNeueLight);
        TextView textHintFab1 = (TextView)relativeHelpSound.findViewById(R.id.textHintFab);
        textHintFab1.setTypeface(helveticaNeueLight);
        textHintDelete = (TextView)relativeHelpSound.findViewById(R.id.textHintDelete);
        textHintDelete.setTypeface(helveticaNeueLight);
        duration = (TextView)relativeHelpSound.findViewById(R.id.duration);
        duration.setTypeface(helveticaNeueLight);
        TextView durationSound = (TextView)relativeHelpSound.findViewById(R.id.durationSound);
        durationSound.setTypeface(helveticaNeueLight);
        TextView textHintSound = (TextView)relativeHelpSound.findViewById(R.id.textHintSound);
        textHintSound.setTypeface(helveticaNeueLight);

        // Sound help
        relativeHelpSoundFlash = (RelativeLayout)this.findViewById(R.id.relativeHelpSoundFlash);

        textHintBack = (TextView)relativeHelpSoundFlash.findViewById(R.id.textHintBack);

        textHintBack.setTypeface(helveticaNeueLight);
        textHintNext = (TextView)relativeHelpSoundFlash.findViewById(R.id.textHintNext);
        textHintNext.setTypeface(helveticaNeueLight);
        textHintPreview = (TextView)relativeHelpSoundFlash.findViewById(R.id.textHintPreview);
        textHintPreview.setTypeface(helveticaNeueLight);
        textHintRepeat = (TextView)relativeHelpSoundFlash.findViewById(R.id.textHintRepeat);
        textHintRepeat.setTypeface(helveticaNeueLight);
        textHintEdit = (TextView)relativeHelpSoundFlash.findViewById(R.id.textHintEdit);
        textHintEdit.setTypeface(helveticaNeueLight);
        textHintEdit1 = (TextView)relativeHelpSoundFlash.findViewById(R.id.textHintEdit1);
        textHintEdit1.setTypeface(helveticaNeueLight);
        textHintEditSound = (TextView)relativeHelpSoundFlash.findViewById(R.id.textHintEditSound);
        textHintEditSound.setTypeface(helveticaNeueLight);
        textHintFab1 = (TextView)relativeHelpSoundFlash.findViewById(R.id.textHintFab);
        textHintFab1.setTypeface(helveticaNeueLight);
        textHintDelete = (TextView)relativeHelpSoundFlash.findViewById(R.id.textHintDelete);
        textHintDelete.setTypeface(helveticaNeueLight);
        duration = (TextView)relativeHelpSoundFlash.findViewById(R.id.duration);
        duration.setTypeface(helveticaNeueLight);
        durationSound = (TextView)relativeHelpSoundFlash.findViewById(R.id.durationSound);
        durationSound.setTypeface(helveticaNeueLight);
        textHintSound = (TextView)relativeHelpSoundFlash.findViewById(R.id.textHintSound);
        textHintSound.setTypeface(helveticaNeueLight);

        // Every listener below that starts an edit or a menu change first checks the fragment's
        // isPlaying flag, or relies on a handler that does, so nothing changes while a preview
        // plays.
        fab = (FloatingActionButton)findViewById(R.id.fab);

        // Toggles the add menu. When the fragment is null, which is briefly the case after
        // recreation, taps are treated as not playing.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (createShowFragment == null || !createShowFragment.isPlaying) {
                    if (!isFABOpen) {
                        showFABMenu();
                    } else {
                        closeFABMenu(null);
                    }
                }
            }
        });

        // The hint shown over the empty editor opens IntroductionActivity.
        relativeClickMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (createShowFragment == null || !createShowFragment.isPlaying) {
                    startActivity(new Intent(CreateShowActivity.this, IntroductionActivity.class));
                }
            }
        });

        // showEditMenu only starts closing the add menu; the light menu appears when that
        // animation ends. The moment is added at once.
        linearAddLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditMenu();
                // The duration row must be rebuilt before viewDurations.get(0) is read, because
                // AddDurationOptions replaces the list. With shortDurations the first option is 1s.
                // Effect 0 of completeEffects is the default for a new light moment.
                AddDurationOptions(shortDurations);
                createShowFragment.addLight(editMomentLightMenu, getDuration(viewDurations.get(0)));
                selectEffect(completeEffects.get(0), viewDurations.get(0));
                CreateShowActivity.this.createShowFragment.scrollLists();
                invalidateOptionsMenu();
            }
        });

        linearAddFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditMenuFlash();
                AddDurationOptions(shortDurations);
                createShowFragment.addFlash(getDuration(viewDurations.get(0)));
                // Effect 3 of completeEffects is the default for a new flash moment; it also uses
                // shortDurations.
                selectEffect(completeEffects.get(3), viewDurations.get(0));
                CreateShowActivity.this.createShowFragment.scrollLists();
                invalidateOptionsMenu();
            }
        });

        // New sounds get the first short duration and the first sound option. editMomentLightMenu
        // is passed for both show types.
        linearAddSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddDurationOptions(shortDurations);
                createShowFragment.addSound(editMomentLightMenu, getDuration(viewDurations.get(0)));
                selectOptionSound(soundsOptionsList.get(0));
                invalidateOptionsMenu();
            }
        });

        // Tapping either sound overlay hides both, because only the one matching showType is ever
        // shown.
        relativeHelpSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeHelpSound.setVisibility(View.GONE);
                relativeHelpSoundFlash.setVisibility(View.GONE);
            }
        });

        relativeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeHelp.setVisibility(View.GONE);
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeHelp.setVisibility(View.VISIBLE);
            }
        });

        // The flash edit menu opens the same moment help overlay as the light one.
        btnHelpFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeHelp.setVisibility(View.VISIBLE);
            }
        });

        btnHelpSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showType == 0) {

                    relativeHelpSound.setVisibility(View.VISIBLE);
                } else {
                    relativeHelpSoundFlash.setVisibility(View.VISIBLE);
                }
            }
        });

        // One listener serves both moment menus. Hiding both is enough because each hide method
        // does nothing when its menu is not visible.
        View.OnClickListener deleteMomentListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createShowFragment.deleteMoment();
                hideEditMenu();
                hideEditMenuFlash();
                invalidateOptionsMenu();

            }
        };

        btnDelete.setOnClickListener(deleteMomentListener);
        btnDeleteFlash.setOnClickListener(deleteMomentListener);

        btnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEditMenu();
            }
        });

        btnHideFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEditMenuFlash();
            }
        });

        btnDeleteSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createShowFragment.deleteSound(false);
                hideEditSoundMenu();
            }
        });

        btnHideSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEditSoundMenu();
            }
        });

        // shortDurations (1, 3, 5, 10 s) is used for effects 0 and 3 of completeEffects,
        // longDurations (5, 10, 15, 20 s) for all others.
        shortDurations = new ArrayList<>();
        shortDurations.add(1);
        shortDurations.add(3);
        shortDurations.add(5);
        shortDurations.add(10);

        longDurations = new ArrayList<>();
        longDurations.add(5);
        longDurations.add(10);
        longDurations.add(15);
        longDurations.add(20);


        // Builds the initial duration row, so viewDurations is non-null before any handler or hide
        // method reads it.
        AddDurationOptions(shortDurations);
        invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Save the values you need from your textview into "outState"-object
        super.onSaveInstanceState(outState);
        // Written under the same keys as the intent extras, so onCreate reads them with the same
        // code.
        outState.putParcelable("arg_show", show);
        outState.putInt(ARG_SHOW_TYPE, showType);

        // Stores a reference to the fragment so onRestoreInstanceState can find the instance that
        // the fragment manager restores.
        getSupportFragmentManager().putFragment(outState, "createShowFragment", createShowFragment);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Runs after onCreate on recreation, so createShowFragment stays null until this point.
        createShowFragment = (CreateShowFragment) getSupportFragmentManager().getFragment(savedInstanceState, "createShowFragment");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_show_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The Next, delete and reset branches all fall through to the superclass call at the end; only
     * the up arrow returns early.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Makes onBackPressed skip closing open menus and go to the save or leave logic.
            isHome = true;
            onBackPressed();
            return true;
        }

        if (id == R.id.action_next) {
            // Ignored while the fragment plays. setShow returns null when there are no moments. 60
            // is the same limit saveShow enforces. REQUEST_CODE_DETAIL_SHOW is matched in
            // onActivityResult.
            if (createShowFragment != null && !createShowFragment.isPlaying) {
                // The local show shadows the field. setShow copies the fragment's moments into the
                // field's show, and the result is sent to the detail screen, which may return it
                // changed.
                final Show show = createShowFragment.setShow(this.show);
                if (show != null) {
                    // Example: a 45 long show opens the detail screen, while 75 shows the too-long
                    // alert and stays.
                    if (show.getDuration() <= 60) {
                        startActivityForResult(DetailShowActivity.getIntent(this, show), Constants.REQUEST_CODE_DETAIL_SHOW);
                    } else {
                        CustomAlertDialog.customAlert(this,
                                R.string.title_too_long,
                                R.string.msg_too_long,
                                R.string.label_got_it);
                    }
                } else {
                    Toast.makeText(this, "Moments list empty", Toast.LENGTH_LONG).show();
                }
            }
        }

        if (id == R.id.action_delete) {
            // Only shows that are not new are deleted. For a new show the item does nothing. The
            // progress dialog is shown before the call, and both outcomes of deleteShow dismiss
            // it.
            if (show != null && !show.isNewShow()) {
                CustomAlertDialog.customAlert(this,
                        R.string.title_delete_show,
                        R.string.msg_delete_show_confirmation,
                        R.string.label_delete,
                        R.string.label_cancel,
                        new CustomAlertDialog.CustomAlertClicks() {
                            @Override
                            public void positiveClick() {
                                progressDialog.show();
                                deleteShow();
                            }
                        });
            }
        }

        if (id == R.id.action_reset) {


            // A complete show, meaning named and located, is saved without closing the screen and
            // then cleared. The toast appears right away, before the server answers. An incomplete
            // show is cleared only after the user confirms, and nothing is saved.
            if (show != null && show.hasName() && show.hasLocation()) {
                show = createShowFragment.setShow(show);
                saveShow(true);
                Toast.makeText(this, R.string.show_saved, Toast.LENGTH_LONG).show();
                resetShow();
            } else {
                CustomAlertDialog.customAlert(this,
                        R.string.title_incomplete,
                        R.string.msg_incomplete,
                        R.string.label_reset,
                        R.string.label_cancel,
                        new CustomAlertDialog.CustomAlertClicks() {
                            @Override
                            public void positiveClick() {
                                resetShow();
                            }
                        });
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the editor for a new show of the same showType. The moment and sound lists each get
     * exactly two placeholder entries. onPrepareOptionsMenu and onBackPressed count on that: two
     * entries mean no real moments.
     */
    private void resetShow() {
        hideEditMenu();
        hideEditMenuFlash();
        // A save started just before this keeps writing into the old show object, because saveShow
        // captured it.
        show = new Show();
        createShowFragment.momentsList.clear();
        createShowFragment.momentsList.add(new Moment(0, 0, false, "", -1));
        createShowFragment.momentsList.add(new Moment(0, 0, false, "", -1));
        createShowFragment.soundsList.clear();
        createShowFragment.soundsList.add(new Sound(-1, "", "", 0));
        createShowFragment.soundsList.add(new Sound(-1, "", "", 0));
        createShowFragment.soundAdapter.notifyDataSetChanged();
        createShowFragment.momentAdapter.notifyDataSetChanged();

        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // More than two entries means there is at least one entry beyond the two that resetShow
        // leaves. Example: after a reset the size is 2 and Next is hidden; one added moment makes
        // it 3 and Next appears. A null fragment also hides it.
        boolean hasMoments = (createShowFragment != null && createShowFragment.momentsList != null && createShowFragment.momentsList.size() > 2);
        menu.findItem(R.id.action_next).setVisible(hasMoments);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen as the visible one with MainApplication.
        MainApplication.activityResumed();
        MainApplication.setCurrentlyVisible(this.getLocalClassName(), this);


        // The fragment's lists may have changed while the screen was hidden, so Next visibility is
        // recomputed.
        invalidateOptionsMenu();
    }

    /**
     * Does nothing when the light menu is already open. An open sound menu is removed at once,
     * without the slide animation, and the FAB row is put back. closeFABMenu then shows the light
     * menu once the add buttons have retracted.
     */
    private void showEditMenu() {
        if (editMomentLightMenu.getVisibility() != View.VISIBLE) {
            if (editSoundMenu.getVisibility() == View.VISIBLE) {
                linearFab.animate().translationY(0.0f);
                linearFab.setVisibility(View.VISIBLE);
                relativeClickMsg.setVisibility(View.VISIBLE);
                editSoundMenu.setVisibility(View.GONE);
                createShowFragment.deselectSounds();
            }
            closeFABMenu(editMomentLightMenu);
        }
    }

    /**
     * Does nothing unless the light menu is visible. It slides the menu down, lowers the FAB row,
     * restores the hint, deselects every moment and returns every duration option to its
     * unselected look. currentMoment keeps its value.
     */
    public void hideEditMenu() {
        if (editMomentLightMenu.getVisibility() == View.VISIBLE) {
            linearFab.animate().translationY(0.0f);
            editMomentLightMenu.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down));
            editMomentLightMenu.setVisibility(View.GONE);
            relativeClickMsg.setVisibility(View.VISIBLE);
            createShowFragment.deselectMoments();
            for (TextView duration : viewDurations) {
                duration.setSelected(false);
                duration.setTextColor(getResources().getColor(R.color.showItemText));
                duration.setTypeface(helveticaNeueLight);
            }
        }
    }

    /**
     * Flash version of showEditMenu, with the same handling of an open sound menu and the same
     * delayed opening through closeFABMenu.
     */
    private void showEditMenuFlash() {
        if (editMomentFlashMenu.getVisibility() != View.VISIBLE) {
            if (editSoundMenu.getVisibility() == View.VISIBLE) {
                linearFab.animate().translationY(0.0f);
                linearFab.setVisibility(View.VISIBLE);
                relativeClickMsg.setVisibility(View.VISIBLE);
                editSoundMenu.setVisibility(View.GONE);
                createShowFragment.deselectSounds();
            }
            closeFABMenu(editMomentFlashMenu);
        }
    }

    /**
     * Flash version of hideEditMenu. The durations reset the same way, because both menus share
     * viewDurations.
     */
    public void hideEditMenuFlash() {
        if (editMomentFlashMenu.getVisibility() == View.VISIBLE) {
            linearFab.animate().translationY(0.0f);
            editMomentFlashMenu.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down));
            relativeClickMsg.setVisibility(View.VISIBLE);
            editMomentFlashMenu.setVisibility(View.GONE);
            createShowFragment.deselectMoments();
            for (TextView duration : viewDurations) {
                duration.setSelected(false);
                duration.setTextColor(getResources().getColor(R.color.showItemText));
                duration.setTypeface(helveticaNeueLight);
            }
        }
    }


    /**
     * Called when a sound is picked. Whichever moment menu is open is removed at once, with its
     * moments deselected and its durations reset. closeFABMenu then shows the sound menu once the
     * add buttons have retracted.
     */
    public void showEditSoundMenu() {

        if (editSoundMenu.getVisibility() != View.VISIBLE) {
            if (editMomentLightMenu.getVisibility() == View.VISIBLE) {
                linearFab.animate().translationY(0.0f);
                editMomentLightMenu.setVisibility(View.GONE);
                relativeClickMsg.setVisibility(View.VISIBLE);
                createShowFragment.deselectMoments();
                for (TextView duration : viewDurations) {
                    duration.setSelected(false);
                    duration.setTextColor(getResources().getColor(R.color.showItemText));
                    duration.setTypeface(helveticaNeueLight);
                }

            }
            if (editMomentFlashMenu.getVisibility() == View.VISIBLE) {
                linearFab.animate().translationY(0.0f);
                relativeClickMsg.setVisibility(View.VISIBLE);
                editMomentFlashMenu.setVisibility(View.GONE);
                createShowFragment.deselectMoments();
                for (TextView duration : viewDurations) {
                    duration.setSelected(false);
                    duration.setTextColor(getResources().getColor(R.color.showItemText));
                    duration.setTypeface(helveticaNeueLight);
                }
            }
            closeFABMenu(editSoundMenu);
        }
    }

    /**
     * Slides the sound menu down, makes the FAB row visible and lowered again and deselects every
     * sound. It does nothing when the menu is hidden.
     */
    public void hideEditSoundMenu() {
        if (editSoundMenu.getVisibility() == View.VISIBLE) {

            linearFab.animate().translationY(0.0f);
            editSoundMenu.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_sound));
            linearFab.setVisibility(View.VISIBLE);
            relativeClickMsg.setVisibility(View.VISIBLE);
            editSoundMenu.setVisibility(View.GONE);
            createShowFragment.deselectSounds();
        }
    }

    /**
     * Opening closes all three edit menus first, because an edit menu and the add buttons are
     * never shown together.
     */
    private void showFABMenu(){
        if (!isFABOpen) {

            hideEditMenu();
            hideEditMenuFlash();
            hideEditSoundMenu();

            // Rotates by 45 degrees, and closeFABMenu rotates back by 45 only when the menu was
            // open, so repeated closes never over-rotate.
            fab.animate().rotationBy(45);
            isFABOpen = true;
            relativeClickMsg.setVisibility(View.GONE);
            // ViewPropertyAnimator keeps this listener for later animations of linearFab until it
            // is replaced, so later moves of linearFab, such as those in the hide methods, can
            // trigger it again. The isFABOpen check below makes those later triggers do nothing
            // once the menu is closed.
            linearFab.animate().translationY(0.0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.w("MENU_ANIMATION", "linearFab onAnimationEnd");
                    if (isFABOpen) {
                        if (showType == 0) {
                            linearAddLight.setVisibility(View.VISIBLE);
                            // The type's add button rises by standard_55 and the sound button by
                            // standard_100, so the two stack above the FAB.
                            linearAddLight.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
                        } else {
                            linearAddFlash.setVisibility(View.VISIBLE);
                            linearAddFlash.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
                        }

                        linearAddSound.setVisibility(View.VISIBLE);
                        // Clears the listener that closeFABMenu put on linearAddSound, which the
                        // animator would otherwise keep for this animation.
                        linearAddSound.animate().translationY(-getResources().getDimension(R.dimen.standard_100)).setListener(null);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Retracts the add buttons. With a non-null menu, that menu is opened only after the retract
     * animation ends, provided the add menu was not reopened in the meantime. Passing null only
     * closes.
     */
    private void closeFABMenu(final RelativeLayout menu){
        if (isFABOpen) {
            fab.animate().rotationBy(-45);
        }
        isFABOpen = false;
        relativeClickMsg.setVisibility(View.VISIBLE);

        if (showType == 0) {
            linearAddLight.animate().translationY(0);
        } else {
            linearAddFlash.animate().translationY(0);
        }

        // The listener goes on the sound button's animation only. Because all buttons move for the
        // same default duration, its end stands for the whole retract.
        linearAddSound.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isFABOpen) {
                    linearAddLight.setVisibility(View.GONE);
                    linearAddFlash.setVisibility(View.GONE);
                    linearAddSound.setVisibility(View.GONE);
                    if (menu != null) {

                        linearFab.setVisibility(View.VISIBLE);

                        // The lift height counts the menu's rows: 3 for the light menu, 2 for
                        // flash and 1 for sound. equals on views compares identity. Example: with
                        // a 48px title, 56px rows and 4px spacing, the flash menu lifts the FAB
                        // row by 48 + 112 + 4 = 164px.
                        int rows = 3;

                        if (menu.equals(editSoundMenu)) {
                            rows = 1;
                        } else if (menu.equals(editMomentFlashMenu)) {
                            rows = 2;
                        }

                        int height = getResources().getDimensionPixelSize(R.dimen.menu_title_height) +
                                getResources().getDimensionPixelSize(R.dimen.menu_row_height) * rows +
                                getResources().getDimensionPixelSize(R.dimen.spacing_tiny);
                        // Clears the listener that showFABMenu left on linearFab, so this lift
                        // does not rerun the add-button animation.
                        linearFab.animate().translationY(-height).setListener(null);
                        menu.setVisibility(View.VISIBLE);
                        menu.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
                        relativeClickMsg.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // nothing
            }
        });
    }

    /**
     * Fills the coordinates only when the show has no location yet. It returns false only when a
     * location is missing and the tracker cannot provide one. An existing location is never
     * overwritten.
     */
    public boolean updateShowLocation() {
        if (!show.hasLocation()) {
            if (gps.canGetLocation(false)) {
                show.setLatitude(gps.getLatitude());
                show.setLongitude(gps.getLongitude());

            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A show longer than 60 is not sent. The dialog's positive action deletes it instead. New
     * shows are created and existing ones edited. A create is sent once, as a retry could create the
     * show twice; an edit is retried up to three times before onError. While a save is pending,
     * leaving sends no other one. The screen closes after success
     * only when resetShow is false.
     */
    public void saveShow(final boolean resetShow) {
        // The response is written into the show that was sent, even after a reset replaced it.
        final Show show = this.show;

        if (show.getDuration() > 60) {
            CustomAlertDialog.customAlert(this,
                    R.string.title_too_long,
                    R.string.msg_too_long,
                    R.string.label_leave_now,
                    R.string.label_return,
                    new CustomAlertDialog.CustomAlertClicks() {
                        @Override
                        public void positiveClick() {
                            deleteShow();
                        }
                    });

        } else {
            ShowRequest request;
            // Nothing is sent when no location can be obtained, and the user gets no message in
            // that case. resetShow skips the pending-save check so a reset can always save the
            // show it is about to drop.
            if (updateShowLocation() && (resetShow || subscription == null || subscription.isUnsubscribed())) {
                request = ShowRequest.create(userRepository.getUserUUID(), show);
                // New shows go to createShow and existing ones to editShow. The request holds the
                // user's UUID and the show.
                subscription = (show.isNewShow() ?
                        transactionsApi.createShow(request) :
                        transactionsApi.editShow(request))
                        .subscribeOn(Schedulers.io())
                        .retry(show.isNewShow() ? 0 : Constants.RETRY_COUNT)
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<ShowSetResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Dismissing here is harmless when the dialog was never shown,
                                // which is the case for saves started by back or reset.
                                progressDialog.dismiss();
                                Log.e(TAG, "Saving show error: " + e.getMessage());
                                if (e instanceof RetrofitException) {
                                    RestError apiError = ((RetrofitException) e).getErrorBodyAs(RestError.class);
                                    Log.e(TAG, "ApiError: " + apiError.getCode());
                                    // API error code 1001 gets a neutral dialog with the same-name
                                    // message, and the screen stays open. Other API errors and
                                    // non-API failures both offer to leave without saving.
                                    if (apiError.getCode() == 1001) {
                                        CustomAlertDialog.customAlertNeutral(
                                                CreateShowActivity.this,
                                                R.string.title_error_create_show,
                                                R.string.msg_error_same_name
                                        );
                                    } else {
                                        CustomAlertDialog.customAlert(
                                                CreateShowActivity.this,
                                                R.string.title_error_saving_show,
                                                R.string.msg_error_saving_show,
                                                R.string.label_leave_now,
                                                R.string.label_return,
                                                new CustomAlertDialog.CustomAlertClicks() {
                                                    @Override
                                                    public void positiveClick() {
                                                        finish();
                                                    }
                                                });
                                    }
                                } else {
                                    CustomAlertDialog.customAlert(
                                            CreateShowActivity.this,
                                            R.string.title_error_saving_show,
                                            R.string.msg_error_saving_show,
                                            R.string.label_leave_now,
                                            R.string.label_return,
                                            new CustomAlertDialog.CustomAlertClicks() {
                                                @Override
                                                public void positiveClick() {
                                                    finish();
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onNext(ShowSetResponse showSetResponse) {
                                // Only a response whose result equals SUCCESS_API_CALL counts. Any
                                // other result ends the call with no dialog and no close.
                                if (showSetResponse != null && showSetResponse.getResult().equals(Constants.SUCCESS_API_CALL)) {

                                    MainApplication application =
                                            (MainApplication) getApplication();

                                    if (show.isNewShow()) {
                                        // A new show takes its admin token and id from the
                                        // response and is marked as the user's own. The admin
                                        // token is what deleteShow later needs.
                                        show.setAdminToken(showSetResponse.getAdminToken());
                                        show.setId(Integer.parseInt(showSetResponse.getShowId()));
                                        show.setIsMyShow(true);

                                        application.logAnalyticsEvent(Constants.ANALYTICS_CREATE);
                                    }  else {
                                        application.logAnalyticsEvent(Constants.ANALYTICS_EDIT);
                                    }

                                    // A reset keeps the screen open. A save from back closes it
                                    // only here, after the server has confirmed.
                                    if (!resetShow) {
                                        finish();
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Deleting needs a non-empty admin token, which only exists on shows saved from this device or
     * loaded with one. Any response to the delete call closes the screen; a failed call shows the
     * unknown-error dialog. progressDialog is
     * dismissed on every path; dismissing one that is not showing does nothing.
     */
    public void deleteShow() {
        if (show != null && show.getAdminToken() != null && !show.getAdminToken().isEmpty()) {
            // The request identifies the show by its id and carries the admin token and the user's
            // UUID.
            subscriptionDelete = transactionsApi.deleteShow(ShowDeleteRequest.create(
                    userRepository.getUserUUID(), show.getAdminToken(), show.getId()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<ShowSetResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            progressDialog.dismiss();
                            Log.e(TAG, "deleteShow error: " + e.toString());
                            CustomAlertDialog.openDialogUnknownError(CreateShowActivity.this);
                        }

                        // The response is not inspected, so any response counts as deleted.
                        @Override
                        public void onNext(ShowSetResponse showSetResponse) {
                            ((MainApplication) getApplication())
                                    .logAnalyticsEvent(Constants.ANALYTICS_DELETE);

                            progressDialog.dismiss();
                            finish();
                        }
                    });
        } else {
            progressDialog.dismiss();
            // A show without a token only gets a plain message, and the screen stays open.
            CustomAlertDialog.openNeutralDialog(this, "DELETE Show does not have Admintoken", getString(R.string.label_ok));
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the fragment plays.
        if (createShowFragment == null || !createShowFragment.isPlaying) {
            // With the up arrow, or when no menu, FAB menu or help overlay is open, back runs the
            // leave flow. Otherwise it only closes what is open, through the final else.
            if (isHome || editMomentLightMenu.getVisibility() == View.GONE && editMomentFlashMenu.getVisibility() == View.GONE && editSoundMenu.getVisibility() == View.GONE && !isFABOpen &&
                    relativeHelp.getVisibility() == View.GONE && relativeHelpSound.getVisibility() == View.GONE && relativeHelpSoundFlash.getVisibility() == View.GONE) {
                isHome = false;
                // Size 2 means only the placeholder entries. A complete show is then offered for
                // deletion on the server, since it would be saved with no moments; an incomplete
                // one just leaves.
                if (createShowFragment != null && createShowFragment.momentsList.size() == 2) {
                    if (show != null && show.hasName() && show.hasLocation()) {
                        CustomAlertDialog.customAlert(this,
                                R.string.title_incomplete,
                                R.string.msg_incomplete_moments,
                                R.string.label_leave_now,
                                R.string.label_return,
                                new CustomAlertDialog.CustomAlertClicks() {
                                    @Override
                                    public void positiveClick() {
                                        deleteShow();
                                    }
                                });
                    } else {
                        super.onBackPressed();
                    }
                } else {
                    // With real moments, a complete show is saved and the screen closes when the
                    // save succeeds. An incomplete one can only be left without saving, after a
                    // confirmation.
                    if (show != null && show.hasName() && show.hasLocation()) {
                        show = createShowFragment.setShow(show);
                        saveShow(false);
                        invalidateOptionsMenu();
                    } else {
                        CustomAlertDialog.customAlert(this,
                                R.string.title_incomplete,
                                R.string.msg_incomplete,
                                R.string.label_leave_now,
                                R.string.label_return,
                                new CustomAlertDialog.CustomAlertClicks() {
                                    @Override
                                    public void positiveClick() {
                                        finish();
                                    }
                                });
                    }
                }
            } else {
                relativeHelp.setVisibility(View.GONE);
                relativeHelpSound.setVisibility(View.GONE);
                relativeHelpSoundFlash.setVisibility(View.GONE);
                hideEditMenu();
                hideEditMenuFlash();
                hideEditSoundMenu();
                // Closing with null retracts the add menu without opening any edit menu.
                closeFABMenu(null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the callbacks from calling finish or showing dialogs on a destroyed
        // activity.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (subscriptionDelete != null && !subscriptionDelete.isUnsubscribed()) {
            subscriptionDelete.unsubscribe();
        }
    }

    /**
     * Chooses the duration set from the moment's effect. The effects at positions 0 and 3 of
     * completeEffects use shortDurations; every other effect uses longDurations. It then finds the
     * option equal to the moment's stored duration and falls back to the first option. selectEffect
     * rebuilds the row and resets the duration, but selectDuration matches by value, so the stored
     * duration survives when it is one of the options. Example: a moment on a longDurations effect
     * with 15s keeps 15s. One with 7s ends up at 5s.
     */
    public void selectMoment(final Moment moment) {
        // Every moment is deselected before this one is marked, so at most one is highlighted.
        createShowFragment.deselectMoments();
        moment.setSelected(true);
        currentMoment = moment;
        if (currentMoment.getEffectId().equals(completeEffects.get(0).getId()) ||
                currentMoment.getEffectId().equals(completeEffects.get(3).getId())) {
            AddDurationOptions(shortDurations);
        } else {
            AddDurationOptions(longDurations);
        }

        // Falls back to the first option when the stored duration is not in the row.
        TextView durationView = viewDurations.get(0);

        for (TextView view : viewDurations) {
            if (currentMoment.getDuration() == getDuration(view)) {
                durationView = view;
                break;
            }
        }

        // When the moment's effect id is not in completeEffects, selectEffect is skipped. The row
        // then stays rebuilt with no option highlighted.
        for (final Effect effect : completeEffects) {
            if (currentMoment.getEffectId().equals(effect.getId())) {
                selectEffect(effect, durationView);
                break;
            }
        }

        // Only light moments have a color. The swatch is tinted with the moment's color, and its
        // button is rebound on each selection so the picker edits the current moment. The swatch
        // background must be a GradientDrawable.
        if (showType == 0) {

            final View colorView = editMomentLightMenu.findViewById(R.id.colorView);
            ((GradientDrawable) colorView.getBackground()).setColor(currentMoment.getColor());
            RelativeLayout btnColor = (RelativeLayout)editMomentLightMenu.findViewById(R.id.btnColor);
            btnColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createShowFragment.showColorPicker(colorView, currentMoment);
                }
            });
            showEditMenu();
        } else {
            showEditMenuFlash();
        }

    }

    /**
     * Marks one sound, refreshes the sound list and opens the sound menu, closing any moment menu.
     */
    public void selectSound(Sound sound) {
        createShowFragment.deselectSounds();
        sound.setSelected(true);

        currentSound = sound;
        createShowFragment.soundAdapter.notifyDataSetChanged();
        showEditSoundMenu();
    }

    /**
     * Rebuilds the duration row of the menu that matches showType and replaces viewDurations.
     * Setting weightSum to the option count gives each option an equal share. Example: four
     * durations give weightSum 4, each cell weighted 1.
     */
    private void AddDurationOptions(ArrayList<Integer> durations) {
        viewDurations = new ArrayList<>();
        LinearLayout linearDurations = null;
        if (showType == 0) {
            linearDurations = (LinearLayout) editMomentLightMenu.findViewById(R.id.linearDurations);
        } else {
            linearDurations = (LinearLayout) editMomentFlashMenu.findViewById(R.id.linearDurations);
        }
        linearDurations.removeAllViews();
        linearDurations.setWeightSum(durations.size());
        // Both parameter objects are shared by every cell and label in the row.
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for (final Integer value : durations) {
            RelativeLayout relativeValueDuration = new RelativeLayout(CreateShowActivity.this);
            relativeValueDuration.setLayoutParams(weightParams);
            relativeValueDuration.setGravity(Gravity.CENTER);
            // The label is the number followed by Constants.TIME_UNIT. getDuration strips that
            // suffix to read the value back.
            String valueString = value + Constants.TIME_UNIT;
            final TextView textDuration = new TextView(CreateShowActivity.this);
            textDuration.setText(valueString);
            textDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, CreateShowActivity.this.getResources().getDimension(R.dimen.text_size_duration));
            textDuration.setGravity(Gravity.CENTER);
            textDuration.setBackgroundResource(R.drawable.duration_item_background);
            textDuration.setLayoutParams(wrapParams);
            textDuration.setTextColor(getResources().getColor(R.color.showItemText));
            textDuration.setTypeface(helveticaNeueLight);
            // The whole cell is clickable, not just the text. Selecting a duration also refreshes
            // the moment list so the moment shows its new length.
            relativeValueDuration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CreateShowActivity.this.selectDuration(textDuration);
                    createShowFragment.momentAdapter.notifyDataSetChanged();
                }
            });
            viewDurations.add(textDuration);
            relativeValueDuration.addView(textDuration);
            linearDurations.addView(relativeValueDuration);

        }
    }

    /**
     * Turns a label back into its number by removing TIME_UNIT and parsing the rest. A null view
     * gives 1. Example: the label for 10 gives 10. A label that is not a number after the suffix
     * is removed throws NumberFormatException.
     */
    public int getDuration(TextView textDuration) {
        int duration = 1;
        if (textDuration != null) {
            duration = Integer.parseInt(textDuration.getText().toString().replace(Constants.TIME_UNIT, ""));
        }

        return duration;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the detail screen that carries a show is used, and that show
        // replaces the field. An id of -1 closes this screen and -2 clears it. Any other id just
        // keeps the returned show for further editing.
        if (requestCode == Constants.REQUEST_CODE_DETAIL_SHOW) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getParcelableExtra("arg_show") != null) {
                    show = data.getParcelableExtra("arg_show");

                    if (show.getId() == -1) {
                        finish();
                    } else if (show.getId() == -2) {
                        resetShow();
                    }
                }
            }
        }
    }

    /**
     * Matches by value, not by view, so a TextView from an older row still selects the option with
     * the same number in the current row. The match sets currentMoment's duration and updates the
     * fragment's sound timing and total duration. If no option matches, all are cleared and the
     * moment keeps its duration.
     */
    public void selectDuration(TextView textDuration) {
        for (TextView view : viewDurations) {
            if (getDuration(view) == getDuration(textDuration)) {
                view.setSelected(true);
                view.setTextColor(getResources().getColor(R.color.showItemLeaveText));
                view.setTypeface(helveticaNeueMedium);
                currentMoment.setDuration(getDuration(view));
                createShowFragment.updateSound(currentMoment);
                createShowFragment.updateShowDuration();
            } else {
                view.setSelected(false);
                view.setTextColor(getResources().getColor(R.color.showItemText));
                view.setTypeface(helveticaNeueLight);
            }
        }
    }

    /**
     * The moment takes the effect's id only when the effect is in effectsList, the list for this
     * show type. The duration then resets to the first option of the effect's set, and the row is
     * rebuilt. Because selectDuration matches by value, a duration from the old row survives when
     * the new set has it. Example: effect 0 with a "3" view sets the duration to 1 and then to 3.
     */
    public void selectEffect(Effect effect, TextView textDuration) {
        for (Effect currentEffect : effectsList) {
            if (effect.getId().equals(currentEffect.getId())) {
                currentEffect.setSelected(true);

                currentMoment.setEffect(effect.getId());
            } else {
                currentEffect.setSelected(false);
            }
        }

        if (effect.getId().equals(completeEffects.get(0).getId()) ||
                effect.getId().equals(completeEffects.get(3).getId())) {

            currentMoment.setDuration(shortDurations.get(0));
            AddDurationOptions(shortDurations);
        } else {
            currentMoment.setDuration(longDurations.get(0));
            AddDurationOptions(longDurations);
        }

        // Null means no preferred duration, so the first option of the new row is used.
        if (textDuration == null) {
            textDuration = viewDurations.get(0);
        }
        selectDuration(textDuration);

        effectsAdapter.notifyDataSetChanged();
        createShowFragment.momentAdapter.notifyDataSetChanged();

    }

    /**
     * Every option is cleared first. If soundOption is one of them, it now reads unselected, so
     * the toggle selects it. A selected option then overwrites currentSound's color, label and
     * name. The options list is refreshed in every case.
     */
    public void selectOptionSound(Sound soundOption) {
        for (Sound sound : soundsOptionsList) {
            sound.setSelected(false);
        }

        soundOption.setSelected(!soundOption.isSelected());

        if (soundOption.isSelected()) {
            if (currentSound != null) {
                currentSound.setColor(soundOption.getColor());
                currentSound.setLabel(soundOption.getLabel());
                currentSound.setName(soundOption.getName());
                createShowFragment.soundAdapter.notifyDataSetChanged();
            }
        }

        soundsOptionsAdapter.notifyDataSetChanged();
    }
}
