/*
 * Lets the user edit one show (name, location and repeat count), preview it on an 8 by 3 grid of
 * cells, and save, share, start or delete it through TransactionsApi. Results go back to the
 * caller as the Show parcelable under ARG_SHOW, with id -1 from goToShowsList and -2 from
 * resetShow. During a preview, startPreview fetches per-column command lists. prepareCommands and
 * prepareSoundCommands then give each command absolute start and end times, and the runnables from
 * getCheckCommand and getCheckSoundCommand poll every TIME_CHECK_COMMAND ms to execute and
 * advance. Meanwhile startScroll slides the preview button on a worker thread until stopTasks
 * resets everything. The shared isPlaying flag blocks most clicks and menu actions while a preview
 * runs. The grid must be built by the layout listener before stopTasks or any command touches
 * cellViews.
 */
package com.norvevik.waveit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevik.waveit.R;
import com.norvevik.waveit.api.TransactionsApi;
import com.norvevik.waveit.api.request.ShareLinkRequest;
import com.norvevik.waveit.api.request.ShowActionRequest;
import com.norvevik.waveit.api.request.ShowDeleteRequest;
import com.norvevik.waveit.api.request.ShowRequest;
import com.norvevik.waveit.api.response.CommandsPreviewResponse;
import com.norvevik.waveit.api.response.RestError;
import com.norvevik.waveit.api.response.ShareLinkResponse;
import com.norvevik.waveit.api.response.ShowSetResponse;
import com.norvevik.waveit.api.response.ShowStartStopResponse;
import com.norvevik.waveit.models.Command;
import com.norvevik.waveit.models.CommandColor;
import com.norvevik.waveit.models.CommandEndShow;
import com.norvevik.waveit.models.CommandFlash;
import com.norvevik.waveit.models.DirectorCommand;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.models.SoundEffects;
import com.norvevik.waveit.utils.ConnectivityReceiver;
import com.norvevik.waveit.utils.Constants;
import com.norvevik.waveit.utils.CustomAlertDialog;
import com.norvevik.waveit.utils.GPSTracker;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.MovingAverage;
import com.norvevik.waveit.utils.RetrofitException;
import com.norvevik.waveit.utils.TypefaceSpan;
import com.norvevik.waveit.utils.UserRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DetailShowActivity extends BaseWaveitActivity {

    /**
     * Log tag; the fully qualified class name, so log lines from this screen can be filtered apart
     * from the shorter literal tags used by the preview code.
     */
    private static final String TAG = DetailShowActivity.class.getName();
    /**
     * One key serves three places: the launching extra read in onCreate, the saved instance state,
     * and the result intent that every exit path fills before finish().
     */
    public static final String ARG_SHOW = "arg_show";
    public static final String ARG_FINISH = "arg_finish";

    /**
     * show is the working copy that every UI handler mutates in place; lastSavedShow is a separate
     * copy taken only after a first successful create.
     */
    private Show show, lastSavedShow;
    private UserRepository userRepository;
    private TransactionsApi transactionsApi;
    private GPSTracker gps;

    private TextView btnLocation;
    private ImageView btnPlayPreview, btnStop;
    private View btnPreview;
    private View previewLine;
    /**
     * Container for the three row layouts that AddPreviewCells appends, and whose measured size
     * sets the cell dimensions.
     */
    public LinearLayout linearRows;
    /**
     * Both lists get three views per column, in row order, so a cell's index is column * 3 + row;
     * column 2, row 3 (zero-based column, one-based row) sits at 2 * 3 + 2 = 8. Each cellViews
     * entry has a same-sized partner at the same index in cellSecondViews.
     */
    public ArrayList<View> cellViews, cellSecondViews;
    private ArrayList<TextView> viewDurations;
    public static final int COUNT_INTERVAL = 1000;
    /**
     * Polling period in milliseconds for the check runnables: each one reposts itself this often
     * until its command's handoff time has passed.
     */
    public static final int TIME_CHECK_COMMAND = 100;
    /**
     * Cell size in dp, computed once in the layout listener before AddPreviewCells converts it
     * back to pixels.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * The sound track's timed commands and the position reached in them; stopTasks sets the index
     * back to 0.
     */
    private ArrayList<Command> listSoundCommands;
    private int soundCommandIndex = 0;
    /**
     * Type names from resources; the code treats index 0 as flash, 1 as color and 2 as end-show,
     * as shown by which Command subclass each one wraps.
     */
    private String[] commandTypes;
    /**
     * One timed list per grid column, looked up by pos; commandIndex is the parallel list of
     * current positions, one entry per column.
     */
    private List<List<Command>> listListsCommands;
    private List<Integer> commandIndex;
    /**
     * Handler that the check runnables repost themselves on; each prepare call replaces it, and
     * stopTasks clears the queue of the one held last.
     */
    private Handler handler;
    /**
     * isPlaying is true from a successful preview response until stopTasks, and it also keeps the
     * scroll thread's loop running; isSharing blocks a second share until the share request result
     * arrives.
     */
    private boolean isFormSettings, isSharing = false, isPlaying = false;
    /**
     * totalDuration is overwritten by each prepare call, so after a preview has started it holds
     * the sound list's length, not a column's.
     */
    private long totalDuration, showStartDateFix;
    /**
     * subscription is shared by saveShow and startPreview, which lets a BACK save see a request
     * still in flight; onDestroy unsubscribes all five.
     */
    private Subscription subscription, subscriptionEdit, subscriptionStart, subscriptionDelete, shareSubscription;
    /**
     * One loading dialog shared by every request; each success or error path is responsible for
     * dismissing it.
     */
    private AlertDialog progressDialog;
    /**
     * Created with the activity on the main thread, so steps posted from the scroll thread run on
     * the UI thread.
     */
    private Handler handlerProgress = new Handler();
    /**
     * Advanced in 50 ms steps by the scroll thread and reset to 0 by each startScroll.
     */
    int elapsedMillis;

    /**
     * Callers launch this screen with this intent; onCreate reads the show back under ARG_SHOW
     * when there is no saved state.
     */
    public static Intent getIntent(Context context, Show show) {
        Intent intent = new Intent(context, DetailShowActivity.class);
        intent.putExtra(ARG_SHOW, show);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_show);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The toolbar title is re-set as a span so the custom typeface applies to the whole
            // text, from 0 to its length.
            SpannableString s = new SpannableString(toolbar.getTitle());
            s.setSpan(new TypefaceSpan(this, "HelveticaNeueMedium.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        // Repository, API client, GPS tracker and loading dialog are created before any listener
        // that uses them can fire.
        userRepository = new UserRepository(this);
        transactionsApi = ((MainApplication) getApplication()).getTransactionsApi();
        gps = new GPSTracker(this);
        progressDialog = CustomAlertDialog.createLoadingDialog(this);

        commandTypes = getResources().getStringArray(R.array.commandTypes);

        // After recreation the show comes from onSaveInstanceState, so unsaved edits such as a
        // typed name or a picked location survive.
        if (savedInstanceState == null) {
            show = getIntent().getParcelableExtra(ARG_SHOW);
        } else {
            show = savedInstanceState.getParcelable(ARG_SHOW);
        }

        btnLocation = (TextView) findViewById(R.id.btnLocation);
        final EditText editTextNameShow = (EditText) findViewById(R.id.editTextNameShow);
        final TextView waveLength = (TextView) findViewById(R.id.waveLength);
        final TextView duration = (TextView) findViewById(R.id.duration);
        final TextView repeatText = (TextView) findViewById(R.id.repeatNum);
        ImageView btnEdit = (ImageView) findViewById(R.id.btnEdit);
        TextView showsListLink = (TextView) findViewById(R.id.showsListLink);
        FloatingActionButton btnStartShow = (FloatingActionButton) findViewById(R.id.btnStartShow);
        btnPlayPreview = (ImageView) findViewById(R.id.btnPlayPreview);
        btnStop = (ImageView) findViewById(R.id.btnStop);
        btnPreview = findViewById(R.id.btnPreview);
        previewLine = findViewById(R.id.previewLine);
        linearRows = (LinearLayout) findViewById(R.id.linearRows);

        // Start Preview grid
        ViewTreeObserver vtoPreview = linearRows.getViewTreeObserver();
        // The rows have no size until the first layout pass, so the grid is built inside a global
        // layout listener that removes itself on its first call and therefore runs once.
        if (vtoPreview.isAlive()) {
            vtoPreview.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    linearRows.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // cell dimensions for the 8 x 3 grid
                    viewWidth = (pxToDp(linearRows.getWidth()) - 16) / 8;
                    // Worked sizes: each cell has a 1 dp margin on either side, so 8 cells use 16
                    // dp; each row has 1 dp above and below, so 3 rows use 6 dp. At 360 by 120 dp
                    // that gives (360 - 16) / 8 = 43 dp and (120 - 6) / 3 = 38 dp, with integer
                    // division.
                    viewHeight = (pxToDp(linearRows.getHeight()) - 6) / 3;
                    AddPreviewCells();

                    // Show fields are applied only after the grid exists, because the cells are
                    // painted from the show's first command.
                    if (show != null) {
                        show.setIsMyShow(true);

                        if (show.hasName())
                            editTextNameShow.setText(show.getName());

                        // Fills a missing location from GPS when the tracker can supply one, and
                        // picks the current or custom label.
                        updateShowLocation();


                        // Every cell pair is painted with the first command's color as a still
                        // image; with no commands the cells keep the default background and the
                        // duration text is left unchanged.
                        if (show.getCommandsList() != null && show.getCommandsList().size() > 0) {
                            for (int i = 0; i < cellViews.size(); i++) {
                                cellViews.get(i).setBackgroundColor(show.getCommandsList().get(0).getIntColor());
                                cellSecondViews.get(i).setBackgroundColor(show.getCommandsList().get(0).getIntColor());
                            }
                            duration.setText(show.getStrDuration());
                        }
                        repeatText.setText(String.valueOf(show.getRepeatEffects()));
                    }
                }
            });
        }
        // End Preview grid

        Typeface helveticaNeueLight = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface helveticaNeueBold = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueBold.ttf");

        btnLocation.setTypeface(helveticaNeueLight);
        editTextNameShow.setTypeface(helveticaNeueLight);
        waveLength.setTypeface(helveticaNeueLight);
        duration.setTypeface(helveticaNeueLight);
        repeatText.setTypeface(helveticaNeueBold);
        showsListLink.setTypeface(helveticaNeueLight);

        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a preview plays. It passes a newly made Show rather than the
                // field, so the picker's start point never comes from the current show's
                // coordinates.
                if (!isPlaying)
                    changeShowLocation(new Show());
            }
        });

        editTextNameShow.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Every keystroke is copied into show, so saves, saved state and the hasName
                // checks see the live text.
                show.setName(editTextNameShow.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        btnPlayPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPreview();
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTasks();
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A complete show is saved with EDIT and returned once the save succeeds; an
                // incomplete show with a name is returned unsaved, and one without a name just
                // finishes with no result set.
                if (!isPlaying) {
                    if (show.hasName() && show.hasLocation()) {
                        saveShow(Show.SaveType.EDIT);
                    } else {
                        if (show.hasName()) {
                            Intent intent = getIntent();
                            intent.putExtra(ARG_SHOW, show);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    }
                }
            }
        });

        showsListLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlaying) {
                    // A complete show is saved first and then leaves through goToShowsList;
                    // otherwise a confirm dialog lets the user leave without saving.
                    if (show != null && show.hasName() && show.hasLocation()) {
                        saveShow(Show.SaveType.LINK);
                    } else {
                        CustomAlertDialog.customAlert(DetailShowActivity.this, R.string.title_incomplete, R.string.msg_incomplete, R.string.label_leave_now, R.string.label_return, new CustomAlertDialog.CustomAlertClicks() {
                            @Override
                            public void positiveClick() {
                                goToShowsList();
                            }
                        });
                    }
                }
            }
        });

        btnStartShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlaying) {
                    // Name is checked before location, so a show missing both reports only the
                    // name problem.
                    if (!show.hasName()) {
                        CustomAlertDialog.customAlertNeutral(DetailShowActivity.this, R.string.title_invalid_name, R.string.msg_show_name_empty);
                    } else if (!show.hasLocation()) {
                        CustomAlertDialog.customAlertNeutral(DetailShowActivity.this, R.string.title_invalid_location, R.string.msg_show_location_empty);
                    } else {
                        saveShow(Show.SaveType.STAR);
                    }
                }
            }
        });


    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current working copy, which onCreate prefers over the launching intent on
        // recreation.
        outState.putParcelable(ARG_SHOW, show);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_show_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // While a preview plays, no menu item acts, but the call still falls through to super.
        if (!isPlaying) {
            int id = item.getItemId();

            switch (id) {
                case android.R.id.home:
                    onBackPressed();
                    return true;
                case R.id.action_share:
                    if (!isSharing) {
                        // Share uses the same checks as start; the dialog is shown here because
                        // saveShow does not show it for SHARE.
                        if (!show.hasName()) {
                            CustomAlertDialog.customAlertNeutral(this, R.string.title_invalid_name, R.string.msg_show_name_empty);
                        } else if (!show.hasLocation()) {
                            CustomAlertDialog.customAlertNeutral(this, R.string.title_invalid_location, R.string.msg_show_location_empty);
                        } else {
                            progressDialog.show();
                            saveShow(Show.SaveType.SHARE);
                        }
                    }
                    break;
                case R.id.action_delete:
                    // Deleting needs a server-side show, so new shows are skipped; the confirm
                    // dialog runs deleteShow only on the positive button.
                    if (show != null && !show.isNewShow()) {
                        CustomAlertDialog.customAlert(this, R.string.title_delete_show, R.string.msg_delete_show_confirmation, R.string.label_delete, R.string.label_cancel, new CustomAlertDialog.CustomAlertClicks() {
                            @Override
                            public void positiveClick() {
                                progressDialog.show();
                                deleteShow();
                            }
                        });
                    }
                    break;
                case R.id.action_reset:
                    // A complete show is saved before the reset; otherwise the user may reset and
                    // lose the unsaved show.
                    if (show != null && show.hasName() && show.hasLocation()) {
                        saveShow(Show.SaveType.RESET);
                    } else {
                        CustomAlertDialog.customAlert(DetailShowActivity.this, R.string.title_incomplete, R.string.msg_incomplete, R.string.label_new_show, R.string.label_cancel, new CustomAlertDialog.CustomAlertClicks() {
                            @Override
                            public void positiveClick() {
                                resetShow();
                            }
                        });
                    }
                    break;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_delete);
        // Hides delete for a new show; after a first create, saveShow calls invalidateOptionsMenu
        // so this runs again and reveals it.
        item.setVisible(show != null && !show.isNewShow());
        return true;
    }

    private void resetShow() {
        // The caller receives a fresh Show with id -2 rather than the edited one, and the screen
        // closes.
        show = new Show();
        show.setId(-2);
        Intent intent = getIntent();
        intent.putExtra(ARG_SHOW, show);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen with MainApplication as resumed and currently visible, under its
        // local class name.
        MainApplication.activityResumed();
        MainApplication.setCurrentlyVisible(getLocalClassName(), this);
    }

    /**
     * Opens ShowLocationActivity seeded with the given show's coordinates, or with the GPS reading
     * when those are absent. If neither is available nothing opens; the result returns through
     * onActivityResult to saveLocation.
     */
    public void changeShowLocation(final Show show) {
        Location location = new Location("");
        if (show != null && show.getLatitude() != null && show.getLongitude() != null) {
            location.setLatitude(show.getLatitude());
            location.setLongitude(show.getLongitude());
            startActivityForResult(ShowLocationActivity.getIntent(this, location), Constants.REQUEST_SHOW_LOCATION_ACTIVITY);
        } else {
            if (gps != null && gps.canGetLocation(true)) {
                location.setLatitude(gps.getLatitude());
                location.setLongitude(gps.getLongitude());
                startActivityForResult(ShowLocationActivity.getIntent(this, location), Constants.REQUEST_SHOW_LOCATION_ACTIVITY);
            }
        }
    }

    /**
     * Shows with a duration over 60 are refused with the too-long dialog. If the show has no
     * location and GPS cannot supply one, nothing is sent and no dialog appears. New shows are
     * created once, as a retry could create them twice; saved ones are edited. While a request is
     * pending, leaving sends no save.
     */
    public void saveShow(final Show.SaveType saveType) {
        if (show.getDuration() <= 60) {
            // updateShowLocation runs first and may fill in the location; because of the
            // short-circuit, a false return skips the request and shows no dialog.
            if (updateShowLocation() && (saveType != Show.SaveType.BACK || subscription == null || subscription.isUnsubscribed())) {
                final ShowRequest createShowRequest = ShowRequest.create(userRepository.getUserUUID(), show);
                // SHARE shows the dialog itself before calling, while BACK and EDIT save silently;
                // every other type shows the loading dialog here.
                switch (saveType) {
                    case SHARE:
                    case BACK:
                    case EDIT:
                        break;
                    default:
                        progressDialog.show();
                        break;
                }
                // The create versus edit choice is made once, here; the same isNewShow flag later
                // decides whether onNext stores the server id and token.
                Observable<ShowSetResponse> saveShow = show.isNewShow() ? transactionsApi.createShow(createShowRequest) : transactionsApi.editShow(createShowRequest);
                subscription = saveShow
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
                                // Every error dismisses the dialog first. Code 1001 in the parsed
                                // error body shows the same-name alert; other codes, non-Retrofit
                                // errors and a body that fails to parse all go to
                                // verifySavingError.
                                progressDialog.dismiss();
                                Log.e(TAG, "Saving show error: " + e.getMessage());
                                try {
                                    if (e instanceof RetrofitException) {
                                        RestError apiError = ((RetrofitException) e).getErrorBodyAs(RestError.class);
                                        Log.e(TAG, "ApiError: " + apiError.getCode());
                                        if (apiError.getCode() == 1001) {
                                            CustomAlertDialog.customAlertNeutral(DetailShowActivity.this, R.string.title_error_create_show, R.string.msg_error_same_name);
                                        } else {
                                            verifySavingError(saveType, e.toString());
                                        }
                                    } else {
                                        verifySavingError(saveType, e.toString());
                                    }
                                } catch (Exception ex) {
                                    verifySavingError(saveType, ex.toString());
                                }
                            }

                            @Override
                            public void onNext(ShowSetResponse response) {
                                // Only a "Success" result is acted on; any other result is
                                // handled as a failed save.
                                if (response != null && response.getResult().equals(Constants.SUCCESS_API_CALL)) {
                                    // After a create, the returned admin token and id are stored
                                    // on show; the token is what startShow and deleteShow later
                                    // require.
                                    MainApplication app = (MainApplication) getApplication();
                                    if (show.isNewShow()) {
                                        show.setAdminToken(response.getAdminToken());
                                        // The server returns the id as a string, which is parsed
                                        // to the int the show keeps.
                                        show.setId(Integer.parseInt(response.getShowId()));
                                        show.setIsMyShow(true);
                                        lastSavedShow = new Show(show);
                                        invalidateOptionsMenu();
                                        app.logAnalyticsEvent(Constants.ANALYTICS_CREATE);
                                    } else {
                                        app.logAnalyticsEvent(Constants.ANALYTICS_EDIT);
                                    }
                                    // Each save type continues differently after a success; STAR
                                    // leaves the loading dialog open for startShow to dismiss.
                                    switch (saveType) {
                                        case STAR:
                                            startShow();
                                            break;
                                        case SHARE:
                                            // isSharing stays true until onActivityResult receives
                                            // REQUEST_CODE_SHARE. Until then the share item does
                                            // nothing.
                                            isSharing = true;
                                            progressDialog.dismiss();
                                            getShareLink();
                                            break;
                                        case BACK:
                                        case EDIT:
                                            // BACK and EDIT return the saved show, now carrying
                                            // its id, to the caller and close.
                                            Intent intent = getIntent();
                                            intent.putExtra(ARG_SHOW, show);
                                            DetailShowActivity.this.setResult(RESULT_OK, intent);
                                            DetailShowActivity.this.finish();
                                            break;
                                        case RESET:
                                            Toast.makeText(DetailShowActivity.this, R.string.show_saved, Toast.LENGTH_LONG).show();
                                            resetShow();
                                            break;
                                        case LINK:
                                            goToShowsList();
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // A response that is null or not a success is passed on with
                                    // its result text as the message, or null when there is no
                                    // response.
                                    progressDialog.dismiss();
                                    verifySavingError(saveType, response != null ? response.getResult() : null);
                                }
                            }
                        });
            }
        } else {
            CustomAlertDialog.customAlert(this, R.string.title_too_long, R.string.msg_too_long, R.string.label_got_it);
        }
    }

    /**
     * Runs only on a save failure. When offline, each save type gets its own fallback; when
     * online, every failure logs and opens the generic unknown-error dialog.
     */
    public void verifySavingError(Show.SaveType saveType, String errorMessage) {
        if (!ConnectivityReceiver.isConnected()) {
            switch (saveType) {
                case STAR:
                    CustomAlertDialog.customAlert(this, R.string.title_not_internet, R.string.msg_not_internet, R.string.label_got_it);
                    break;
                case SHARE:
                    // Offline sharing still goes ahead for a show that already has a nonzero id,
                    // since the link is built from that id.
                    if (show != null && show.getId() != 0) {
                        isSharing = true;
                        progressDialog.dismiss();
                        getShareLink();
                    } else {
                        CustomAlertDialog.customAlert(this, R.string.title_not_internet, R.string.msg_not_internet, R.string.label_got_it);
                    }
                    break;
                case EDIT:
                case BACK:
                    // Offline EDIT and BACK hand the unsaved show back to the caller anyway, so
                    // leaving never blocks on the network.
                    Intent intent = getIntent();
                    intent.putExtra(ARG_SHOW, show);
                    DetailShowActivity.this.setResult(RESULT_OK, intent);
                    DetailShowActivity.this.finish();
                    break;
                case LINK:
                    CustomAlertDialog.customAlert(DetailShowActivity.this, R.string.title_error_saving_show, R.string.msg_error_saving_show, R.string.label_leave_now, R.string.label_return, new CustomAlertDialog.CustomAlertClicks() {
                        @Override
                        public void positiveClick() {
                            goToShowsList();
                        }
                    });
                    break;
                case RESET:
                    CustomAlertDialog.customAlert(DetailShowActivity.this, R.string.title_error_saving_show, R.string.msg_error_saving_show_reset, R.string.label_reset, R.string.label_cancel, new CustomAlertDialog.CustomAlertClicks() {
                        @Override
                        public void positiveClick() {
                            resetShow();
                        }
                    });
                    break;
                default:
                    Log.e(TAG, "saving show error: " + errorMessage);
                    CustomAlertDialog.openDialogUnknownError(this);
                    break;
            }
        } else {
            Log.e(TAG, "saving show error: " + errorMessage);
            CustomAlertDialog.openDialogUnknownError(this);
        }
    }

    /**
     * Asks for a short link for the long link built from the show id. Both outcomes end in
     * executeShareActions, so sharing proceeds even when shortening fails.
     */
    private void getShareLink() {
        Observable<ShareLinkResponse> shareShow = transactionsApi.getShortLink("YOUR_API_KEY", new ShareLinkRequest(Constants.getLongLink(this, show.getId())));
        shareSubscription = shareShow
                .subscribeOn(Schedulers.io())
                .retry(Constants.RETRY_COUNT)
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ShareLinkResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        Log.e(TAG, "getShortLink error: " + e.getMessage());
                        // The fallback shares the bare long link, without the share message text
                        // that the success path adds.
                        Constants.executeShareActions(Constants.getLongLink(DetailShowActivity.this, show.getId()), DetailShowActivity.this);
                    }

                    @Override
                    public void onNext(ShareLinkResponse response) {
                        // The short link is sent after the share message text, separated by a
                        // space.
                        Constants.executeShareActions(getString(R.string.msg_share_show) + " " + response.getShortLink(), DetailShowActivity.this);
                    }

                });
    }

    /**
     * Needs the admin token from a create, a nonempty command list and a GPS fix; a missing fix
     * only dismisses the dialog, with no message.
     */
    public void startShow() {
        if (show != null && show.getAdminToken() != null && !show.getAdminToken().isEmpty()) {
            if (show.getCommandsList().size() > 0) {
                if (gps.canGetLocation(true)) {
                    ShowActionRequest request = ShowActionRequest.create(userRepository.getUserUUID(), show);
                    // The show id goes in the path as a string and the request carries the user's
                    // UUID.
                    Observable<ShowStartStopResponse> startShow = transactionsApi.startShow(String.valueOf(show.getId()), request);
                    subscriptionStart = startShow
                            .subscribeOn(Schedulers.io())
                            .retry(Constants.RETRY_COUNT)
                            .observeOn(AndroidSchedulers.mainThread())
                            .unsubscribeOn(Schedulers.io())
                            .subscribe(new Subscriber<ShowStartStopResponse>() {
                                @Override
                                public void onCompleted() {
                                    // The dialog left open by saveShow for STAR is dismissed when
                                    // the start request completes.
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    progressDialog.dismiss();
                                    try {
                                        // The error text is shown as a toast; if showing the toast
                                        // throws, the message is logged instead.
                                        Toast.makeText(DetailShowActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                    } catch (Exception ex) {
                                        Log.e(TAG + " startShow ", e.getMessage());
                                    }
                                }

                                @Override
                                public void onNext(ShowStartStopResponse response) {
                                    // A zero server time starts nothing. Only a nonzero one opens
                                    // ShowDisplayActivity, with REQUEST_DISPLAY_SHOW_ACTIVITY.
                                    if (response != null && response.getServerMillis() != 0) {
                                        startActivityForResult(ShowDisplayActivity.getIntent(DetailShowActivity.this, show), Constants.REQUEST_DISPLAY_SHOW_ACTIVITY);
                                        ((MainApplication) getApplication()).logAnalyticsEvent(Constants.ANALYTICS_START);
                                    }
                                }
                            });
                } else {
                    progressDialog.dismiss();
                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.msg_empty_command_list, Toast.LENGTH_LONG).show();
            }
        } else {
            CustomAlertDialog.openNeutralDialog(this, "START Show does not have Admintoken", getString(R.string.label_ok));
        }
    }

    /**
     * Unlike the save calls, there is no retry here. Any response counts as done: it logs the
     * delete and leaves through goToShowsList with id -1.
     */
    public void deleteShow() {
        if (show != null && show.getAdminToken() != null && !show.getAdminToken().isEmpty()) {
            ShowDeleteRequest request = ShowDeleteRequest.create(userRepository.getUserUUID(), show.getAdminToken(), show.getId());
            Observable<ShowSetResponse> deleteShow = transactionsApi.deleteShow(request);
            subscriptionDelete = deleteShow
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
                            CustomAlertDialog.openDialogUnknownError(DetailShowActivity.this);
                        }

                        @Override
                        public void onNext(ShowSetResponse response) {
                            ((MainApplication) getApplication()).logAnalyticsEvent(Constants.ANALYTICS_DELETE);
                            progressDialog.dismiss();
                            goToShowsList();
                        }
                    });
        } else {
            // Without a token nothing is sent, and the dialog opened by the confirm button is
            // dismissed here.
            progressDialog.dismiss();
            CustomAlertDialog.openNeutralDialog(this, "DELETE Show does not have Admintoken", getString(R.string.label_ok));
        }
    }

    /**
     * Applies the picker's coordinates to show and always labels them as a custom location.
     */
    public void saveLocation(Location location) {
        show.setLatitude(location.getLatitude());
        show.setLongitude(location.getLongitude());
        btnLocation.setText(R.string.label_custom_location);
        Toast.makeText(this, R.string.msg_location_saved, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false only when the show has no location and GPS cannot supply one. A stored point
     * counts as current only when it exactly equals the GPS reading; any difference, or no
     * reading, gives the custom label.
     */
    public boolean updateShowLocation() {
        if (!show.hasLocation()) {
            if (gps.canGetLocation(false)) {
                btnLocation.setText(getString(R.string.label_current_location));
                show.setLatitude(gps.getLatitude());
                show.setLongitude(gps.getLongitude());
            } else {
                return false;
            }
        } else {
            if (gps.canGetLocation(false) && show.getLatitude() == gps.getLatitude() && show.getLongitude() == gps.getLongitude()) {
                btnLocation.setText(getString(R.string.label_current_location));
            } else {
                btnLocation.setText(getString(R.string.label_custom_location));
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // While previewing, back is ignored entirely.
        if (!isPlaying) {
            // A complete show over 60 takes the return-unsaved path instead of reaching saveShow's
            // too-long dialog.
            if (show.hasName() && show.hasLocation() && show.getDuration() <= 60) {
                saveShow(Show.SaveType.BACK);
            } else {
                if (show.hasName()) {
                    Intent intent = getIntent();
                    intent.putExtra(ARG_SHOW, show);
                    DetailShowActivity.this.setResult(RESULT_OK, intent);
                    DetailShowActivity.this.finish();
                } else {
                    // A show without a name returns no result; the default back behavior just
                    // closes the screen.
                    super.onBackPressed();
                }
            }
        }
    }

    public void goToShowsList() {
        // Overwrites the id with -1 before returning, so the caller receives the show with that id
        // rather than its server id.
        show.setId(-1);
        Intent intent = getIntent();
        intent.putExtra(ARG_SHOW, show);
        DetailShowActivity.this.setResult(RESULT_OK, intent);
        DetailShowActivity.this.finish();
    }

    /**
     * Fetches the preview commands and starts one timed chain per grid column plus one for sound;
     * the loading dialog stays up until column 7 starts its scroll.
     */
    private void startPreview() {
        if (!ConnectivityReceiver.isConnected() || isPlaying) {
            CustomAlertDialog.customAlert(this, R.string.title_not_internet, R.string.msg_not_internet, R.string.label_got_it);
        } else {
            Observable<CommandsPreviewResponse> getPreview = transactionsApi.getPreview(ShowRequest.createPreview(userRepository.getUserUUID(), show));
            progressDialog.show();
            subscription = getPreview
                    .subscribeOn(Schedulers.io())
                    .retry(Constants.RETRY_COUNT)
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<CommandsPreviewResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            progressDialog.dismiss();
                            Log.e(TAG, "startPreview error: " + e.getMessage());
                            CustomAlertDialog.customAlert(DetailShowActivity.this, R.string.title_error_playing_preview, R.string.msg_error_playing_preview, R.string.label_got_it);
                        }

                        @Override
                        public void onNext(CommandsPreviewResponse response) {
                            if (response != null && response.getCommands() != null) {
                                // isPlaying is set before any chain starts, so the click and menu
                                // handlers start blocking at once.
                                isPlaying = true;
                                listListsCommands = new ArrayList<>();
                                commandIndex = new ArrayList<>();
                                listSoundCommands = new ArrayList<>();
                                // All chains share this base time, 500 ms ahead of the clock that
                                // the check runnables compare against; with the clock at 10,000
                                // every chain's first command starts at 10,500.
                                long start = MovingAverage.getCurrentTime()+500;
                                // Only the first group of the response is used, and the loop below
                                // reads exactly eight column lists from it.
                                List<ArrayList<Command>> columnCommands = response.getCommands().get(0);
                                for (int count = 0; count < 8; count++) {
                                    commandIndex.add(0);
                                    prepareCommands(start, count, columnCommands.get(count));
                                }
                                prepareSoundCommands(start, response.getSoundCommands());
                            }
                        }
                    });
        }
    }

    /**
     * Lays a column's commands end to end from start. With start 10,500 and durations 2,000 and
     * 3,000, they run 10,500 to 12,500 and 12,500 to 15,500, and totalDuration is 5,000. A command
     * equal to one already added is skipped, and end-show gets a duration of 0.01.
     */
    public void prepareCommands(long start, int pos, ArrayList<Command> commandsList) {
        totalDuration = 0;
        long newDate = start;
        ArrayList<Command> commandsListToTest = new ArrayList<>();
        int index = 0;
        for (Command command : commandsList) {
            if (!commandsListToTest.contains(command)) {
                if (command.getType().equals(commandTypes[2])) {
                    command.setDuration(0.01);
                }
                command.setCommandId(index);
                index++;
                command.setStartDate(new Date(newDate));
                command.setEndDate(new Date(newDate + command.getDuration()));
                // A command whose type matches none of the three is still timed and counted in
                // totalDuration, but it is not added, which leaves a gap in the column.
                if (command.getType().equals(commandTypes[0])) {
                    commandsListToTest.add(new CommandFlash(command));
                } else if (command.getType().equals(commandTypes[1])) {
                    commandsListToTest.add(new CommandColor(command));
                } else if (command.getType().equals(commandTypes[2])) {
                    commandsListToTest.add(new CommandEndShow(command));
                }
                totalDuration += command.getDuration();
                newDate = command.getEndDate().getTime();
            }
        }

        // getCheckCommand looks lists up by pos, so every pos adds its list, in pos order, one per
        // call. A pos whose list ends up empty starts nothing.
        listListsCommands.add(commandsListToTest);
        if (commandsListToTest.size() > 0) {
            // Only column 7 starts the scroll, using that column's own total, so the scroll length
            // follows the last column.
            if(pos == 7) {
                progressDialog.dismiss();
                startScroll(totalDuration);
            }
            // A fresh handler is made here, on the main thread where onNext runs, before the first
            // check of this column is run.
            handler = new Handler();
            executeCommands(pos, commandsListToTest.get(0));
        }
    }

    /**
     * Times the sound track exactly as prepareCommands times a column. It runs after all eight
     * columns, so the totalDuration field ends up holding the sound length.
     */
    public void prepareSoundCommands(long start, ArrayList<Command> commandsList) {
        totalDuration = 0;
        long newDate = start;
        listSoundCommands = new ArrayList<>();
        int index = 0;
        for (Command command : commandsList) {
            if (!listSoundCommands.contains(command)) {
                if (command.getType().equals(commandTypes[2])) {
                    command.setDuration(0.01);
                }
                command.setCommandId(index);
                index++;
                command.setStartDate(new Date(newDate));
                command.setEndDate(new Date(newDate + command.getDuration()));
                if (command.getType().equals(commandTypes[0])) {
                    listSoundCommands.add(new CommandFlash(command));
                } else if (command.getType().equals(commandTypes[1])) {
                    listSoundCommands.add(new CommandColor(command));
                } else if (command.getType().equals(commandTypes[2])) {
                    listSoundCommands.add(new CommandEndShow(command));
                }
                totalDuration += command.getDuration();
                newDate = command.getEndDate().getTime();
            }
        }

        if (listSoundCommands.size() > 0) {
            handler = new Handler();
            executeSoundCommands(listSoundCommands.get(0));
        }
    }

    /**
     * A chain starts only if its first command is still in the future; if preparing took longer
     * than the 500 ms lead, that column never runs.
     */
    public void executeCommands(int pos, final Command command) {
        if (command.getStartDate().getTime() > MovingAverage.getCurrentTime()) {
            Log.i(TAG, "schedule: " + command.getCommandId() + ", Date: " + command.getStartDate() + ", Long:" + command.getStartDate().getTime() + ", duration: " + String.valueOf(command.getDuration()));
            // The first check runs at once on the calling thread; every later one comes from
            // handler reposts.
            getCheckCommand(pos, command).run();
        }
    }

    public void executeSoundCommands(final Command command) {
        if (command.getStartDate().getTime() > MovingAverage.getCurrentTime()) {
            Log.i(TAG, "schedule: " + command.getCommandId() + ", Date: " + command.getStartDate() + ", Long:" + command.getStartDate().getTime() + ", duration: " + String.valueOf(command.getDuration()));
            getCheckSoundCommand(command).run();
        }
    }

    /**
     * Builds a self-reposting poll for one command. Once its handoff time passes, it advances this
     * column to the next command and runs that command's poll. Inside the command's window it
     * executes the command once on the UI thread, and it keeps reposting until the handoff time is
     * past.
     */
    public Runnable getCheckCommand(final int pos, final Command command) {
        return new Runnable() {

            public void run() {
                long start = command.getStartDate().getTime();
                long end = command.getEndDate().getTime();

                // Handoff happens 200 ms before the end. A command running 10,500 to 12,500
                // executes on the first poll at or after 10,500 and hands off at 12,300.
                long newend = end - 200;

                if (newend <= MovingAverage.getCurrentTime()) {

                    // An end-show not yet executed is executed at its handoff instead of
                    // advancing, with the column as pos.
                    if (command.getType().equals(commandTypes[2]) && !command.isExecute()) {
                        command.execute(null, null, pos, null, DetailShowActivity.this, null, null);
                    } else {
                        Command nextCommand = null;
                        commandIndex.set(pos, commandIndex.get(pos) + 1);
                        if (listListsCommands.get(pos) != null && commandIndex.get(pos) < listListsCommands.get(pos).size()) {
                            nextCommand = listListsCommands.get(pos).get(commandIndex.get(pos));
                        }
                        if (command.getType().equals(commandTypes[1])) {
                            if (command.getSound() != null && !command.getSound().isEmpty()) {
                                // The current command's effect is cancelled unless the next
                                // command carries the same sound. Sound "a" followed by "a" keeps
                                // playing, while "a" followed by "b", by no sound or by the end of
                                // the list cancels it.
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
                        if (nextCommand != null) {
                            // The next command is checked at once rather than after a delay, so a
                            // short command is executed without waiting one polling period.
                            getCheckCommand(pos, nextCommand).run();
                        }
                    }
                } else if (start <= MovingAverage.getCurrentTime() && end > MovingAverage.getCurrentTime() && !command.isExecute()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                command.execute(null, null, pos, null, DetailShowActivity.this, null, null);
                                Log.i(TAG, "execute : " + command.getType() + ", " + String.valueOf(command.getCommandId()));
                            } catch (Exception e) {
                                String errorMessage = getString(R.string.log_msg_error, "getCheckCommand()", e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : "Empty message");
                                Log.e(TAG, errorMessage);
                            }
                        }
                    });
                }
                // Stops reposting once the handoff time is behind the clock, and entirely once
                // handler is null.
                if (handler != null && newend >= MovingAverage.getCurrentTime()) {
                    handler.postDelayed(this, TIME_CHECK_COMMAND);
                }

            }
        };
    }

    /**
     * Same poll as getCheckCommand, for the sound track: the single soundCommandIndex replaces the
     * per-column index, and execute receives -1 as the position.
     */
    public Runnable getCheckSoundCommand(final Command command) {
        return new Runnable() {
            public void run() {
                long start = command.getStartDate().getTime();
                long end = command.getEndDate().getTime();

                long newend = end - 200;

                if (newend <= MovingAverage.getCurrentTime()) {

                    if (command.getType().equals(commandTypes[2]) && !command.isExecute()) {
                        command.execute(null, null, -1, null, DetailShowActivity.this, null, null);
                    } else {
                        Command nextCommand = null;
                        soundCommandIndex++;
                        if (listSoundCommands != null && soundCommandIndex < listSoundCommands.size()) {
                            nextCommand = listSoundCommands.get(soundCommandIndex);
                        }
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
                        if (nextCommand != null) {
                            getCheckSoundCommand(nextCommand).run();
                        }
                    }
                } else if (start <= MovingAverage.getCurrentTime() && end > MovingAverage.getCurrentTime() && !command.isExecute()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                command.execute(null, null, -1, null, DetailShowActivity.this, null, null);
                                Log.i(TAG, "execute : " + command.getType() + ", " + String.valueOf(command.getCommandId()));
                            } catch (Exception e) {
                                String errorMessage = getString(R.string.log_msg_error, "getCheckCommand()", e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : "Empty message");
                                Log.e(TAG, errorMessage);
                            }
                        }
                    });
                }
                if (handler != null && newend >= MovingAverage.getCurrentTime()) {
                    handler.postDelayed(this, TIME_CHECK_COMMAND);
                }

            }
        };
    }

    /**
     * Ends a preview. It clears the playing flag, which also ends the scroll thread, repaints
     * every cell with the show's first command color, and restores the play button and the
     * listener that startScroll removed. It then stops the polls and sound and resets all indexes.
     */
    public void stopTasks() {

        isPlaying = false;
        for (int i = 0; i < cellViews.size(); i++) {
            cellViews.get(i).setBackgroundColor(show.getCommandsList().get(0).getIntColor());
            cellSecondViews.get(i).setBackgroundColor(show.getCommandsList().get(0).getIntColor());
        }
        btnPlayPreview.setVisibility(View.VISIBLE);

        btnPlayPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPreview();
            }
        });
        if (handler != null) {
            // Clears pending polls on the current handler; a poll that still runs afterward finds
            // listListsCommands null only on its column lookup.
            handler.removeCallbacksAndMessages(null);
        }
        SoundEffects.getInstance().stopSound();
        showStartDateFix = 0;
        totalDuration = 0;
        for (int i = 0; i < commandIndex.size(); i++) {
            commandIndex.set(i, 0);
        }
        soundCommandIndex = 0;
        listListsCommands = null;
        btnStop.setVisibility(View.GONE);
        Log.w("Progress", "stop previewLine.getWidth() " + String.valueOf((btnPlayPreview.getWidth()+previewLine.getWidth())));

        // The preview button snaps back after 300 ms, so scroll steps already posted by the worker
        // thread land before the reset rather than after it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                btnPreview.setTranslationX(0);


                Log.w("Progress", " Finished" );

            }
        },300);
    }




    /**
     * Slides btnPreview across the play button plus line width in 50 ms steps. With widths summing
     * to 1,000 px and a 20,000 ms total, there are 400 steps and 1,000 / 400 truncates to 2 px per
     * step, because the division is on integers.
     */
    private void startScroll(long totalDuration){

        btnPlayPreview.setVisibility(View.INVISIBLE);
        // The play listener is removed so no second preview can start; stopTasks puts it back.
        btnPlayPreview.setOnClickListener(null);
        btnStop.setVisibility(View.VISIBLE);
        elapsedMillis = 0;

        final float defaultPixels = ((btnPlayPreview.getWidth()+previewLine.getWidth()) / (totalDuration/50));
        Log.w("Progress", "defaultPixels" + String.valueOf(defaultPixels));
        Log.w("Progress", "firstPosition" + String.valueOf(btnPreview.getX()));


        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the parameter, not the field, so prepareSoundCommands overwriting the
                // field does not change the scroll length. The loop passes for elapsed values 0
                // through totalDuration + 50 and ends early once isPlaying turns false.
                while (elapsedMillis <= totalDuration+50 && isPlaying) {

                    elapsedMillis += 50;

                    // Update the progress bar
                    handlerProgress.post(new Runnable() {
                        public void run() {
                            // Steps stop moving the button once its X reaches the combined width,
                            // so rounding cannot push it past the line.
                            if(btnPreview.getX() < (btnPlayPreview.getWidth()+previewLine.getWidth())) {
                                btnPreview.setX((btnPreview.getX() + defaultPixels));
                                Log.w("Progress", "btnPreview.getX()" + String.valueOf(btnPreview.getX()));

                            }
                        }
                    });
                    try {
                        Thread.sleep(50);
                        Log.w("Progress", " sleep" );
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops callbacks from touching dialogs and views of a destroyed activity.
        if (subscription != null && !subscription.isUnsubscribed()) subscription.unsubscribe();
        if (subscriptionEdit != null && !subscriptionEdit.isUnsubscribed()) subscriptionEdit.unsubscribe();
        if (subscriptionStart != null && !subscriptionStart.isUnsubscribed()) subscriptionStart.unsubscribe();
        if (subscriptionDelete != null && !subscriptionDelete.isUnsubscribed()) subscriptionDelete.unsubscribe();
        if (shareSubscription != null && !shareSubscription.isUnsubscribed()) shareSubscription.unsubscribe();
        // A preview still playing stops its checks, sound and scroll with the activity.
        if (isPlaying) stopTasks();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // A granted location permission is reported to the tracker and the location is
            // refreshed; a denial is only reported.
            case Constants.REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gps.permissionGranted();
                    updateShowLocation();
                } else {
                    gps.permissionDenied();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_SHOW_LOCATION_ACTIVITY) {
            // The location request applies the picked location, but only when a non-null
            // "key_location" extra came back.
            if (data != null && data.getParcelableExtra("key_location") != null) {
                saveLocation(data.getParcelableExtra("key_location"));
            }
        } else if (requestCode == Constants.REQUEST_GPS_SETTINGS) {
            // The settings request rebuilds the tracker and refreshes the location after 4 seconds,
            // with the loading dialog shown meanwhile.
            progressDialog.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    gps = new GPSTracker(DetailShowActivity.this);
                    updateShowLocation();
                }
            }, Constants.DELAY_TO_VERIFY_SETTINGS_CHANGE);
        } else if (requestCode == Constants.REQUEST_CODE_SHARE) {
            // Re-enables the share menu item once the share flow returns.
            isSharing = false;
        }
    }

    /**
     * Scales by the horizontal physical dpi over the default 160 rather than by the display
     * density. At xdpi 320 the factor is 2, so 10 dp becomes 20 px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * density);
    }

    /**
     * Inverse of dpToPx, with rounding. At a factor of 2, 1,081 px becomes 540.5, which rounds to
     * 541 dp.
     */
    public int pxToDp(int px) {
        float density = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(px / density);
    }

    /**
     * Builds three rows of eight equal columns (weight 1 each, out of a weight sum of 8). Each
     * column slot is a RelativeLayout holding two same-sized cells that overlap, the second drawn
     * on top, and each pair is stored at the same index in the two lists.
     */
    private void AddPreviewCells() {

        cellViews = new ArrayList<>();
        cellSecondViews = new ArrayList<>();
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Cell size is converted back from the dp computed in the layout listener, and each cell
        // gets the 1 dp side margins that the width formula subtracts.
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(dpToPx(viewWidth), dpToPx(viewHeight));
        columnParams.setMargins(0, dpToPx(1), 0, dpToPx(1));
        viewParams.setMargins(dpToPx(1), 0, dpToPx(1), 0);


        View ledCell1, ledCell2, ledCell3, ledCellOpt1, ledCellOpt2, ledCellOpt3;
        LinearLayout linearRowOne = new LinearLayout(this);
        LinearLayout linearRowTwo = new LinearLayout(this);
        LinearLayout linearRowThree = new LinearLayout(this);

        linearRowOne.setLayoutParams(rowParams);
        linearRowOne.setOrientation(LinearLayout.HORIZONTAL);
        linearRowOne.setWeightSum(8);

        linearRowTwo.setLayoutParams(rowParams);
        linearRowTwo.setGravity(Gravity.CENTER);
        linearRowTwo.setOrientation(LinearLayout.HORIZONTAL);
        linearRowTwo.setWeightSum(8);

        linearRowThree.setLayoutParams(rowParams);
        linearRowThree.setGravity(Gravity.CENTER);
        linearRowThree.setOrientation(LinearLayout.HORIZONTAL);
        linearRowThree.setWeightSum(8);

        for (int i = 0; i < 8; i++) {


            RelativeLayout linearColumnOne = new RelativeLayout(this);
            linearColumnOne.setLayoutParams(columnParams);
            linearColumnOne.setGravity(Gravity.CENTER);

            ledCell1 = new View(this);
            ledCell1.setLayoutParams(viewParams);
            ledCell1.setBackgroundColor(getResources().getColor(R.color.backgroundCells));

            ledCellOpt1 = new View(this);
            ledCellOpt1.setLayoutParams(viewParams);
            ledCellOpt1.setBackgroundColor(getResources().getColor(R.color.backgroundCells));


            linearColumnOne.addView(ledCell1);
            linearColumnOne.addView(ledCellOpt1);
            linearRowOne.addView(linearColumnOne);

            RelativeLayout linearColumnTwo = new RelativeLayout(this);
            linearColumnTwo.setLayoutParams(columnParams);
            linearColumnTwo.setGravity(Gravity.CENTER);

            ledCell2 = new View(this);
            ledCell2.setLayoutParams(viewParams);
            ledCell2.setBackgroundColor(getResources().getColor(R.color.backgroundCells));

            ledCellOpt2 = new View(this);
            ledCellOpt2.setLayoutParams(viewParams);
            ledCellOpt2.setBackgroundColor(getResources().getColor(R.color.backgroundCells));


            linearColumnTwo.addView(ledCell2);
            linearColumnTwo.addView(ledCellOpt2);
            linearRowTwo.addView(linearColumnTwo);

            RelativeLayout linearColumnThree = new RelativeLayout(this);
            linearColumnThree.setLayoutParams(columnParams);
            linearColumnThree.setGravity(Gravity.CENTER);

            ledCell3 = new View(this);
            ledCell3.setLayoutParams(viewParams);
            ledCell3.setBackgroundColor(getResources().getColor(R.color.backgroundCells));

            ledCellOpt3 = new View(this);
            ledCellOpt3.setLayoutParams(viewParams);
            ledCellOpt3.setBackgroundColor(getResources().getColor(R.color.backgroundCells));


            linearColumnThree.addView(ledCell3);
            linearColumnThree.addView(ledCellOpt3);
            linearRowThree.addView(linearColumnThree);

            cellViews.add(ledCell1);
            cellViews.add(ledCell2);
            cellViews.add(ledCell3);

            cellSecondViews.add(ledCellOpt1);
            cellSecondViews.add(ledCellOpt2);
            cellSecondViews.add(ledCellOpt3);
        }
        // Rows are appended in order, so row one is on top; cellViews index order follows this
        // same row order within each column.
        linearRows.addView(linearRowOne);

        linearRows.addView(linearRowTwo);
        linearRows.addView(linearRowThree);

    }
}
