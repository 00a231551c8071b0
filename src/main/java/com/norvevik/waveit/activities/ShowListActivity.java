/*
 * Lists nearby shows and the user's own shows, and lets the user join, leave, open or create them.
 * Each resume runs loadShows (after a delay if the user is back from the settings screen). It
 * fetches nearby shows and the user's own shows in parallel, fills ShowViewAdapter and records the
 * joined show ids in joinedShowsList. That list is the shared state read by row status updates,
 * row clicks, startDisplay and the realtime channel and push topic subscriptions. Joins add to it
 * and leaves remove from it only after the server reports success. Pending requests are kept as
 * subscriptions and cancelled in onDestroy.
 */
package com.norvevik.waveit.activities;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.norvevik.waveit.R;
import com.norvevik.waveit.api.GetsApi;
import com.norvevik.waveit.api.TransactionsApi;
import com.norvevik.waveit.api.request.ShowActionRequest;
import com.norvevik.waveit.api.request.UserDataForRequest;
import com.norvevik.waveit.api.response.JoinLeaveResponse;
import com.norvevik.waveit.api.response.ShowGetResponse;
import com.norvevik.waveit.api.response.ShowsListResponse;
import com.norvevik.waveit.models.Sensor;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.models.ShowsMergedResponse;
import com.norvevik.waveit.models.SoundEffects;
import com.norvevik.waveit.realtime.RealtimeGateway;
import com.norvevik.waveit.realtime.RealtimeMessage;
import com.norvevik.waveit.utils.BluetoothUtils;
import com.norvevik.waveit.utils.ConnectivityReceiver;
import com.norvevik.waveit.utils.CustomAlertDialog;
import com.norvevik.waveit.utils.GPSTracker;
import com.norvevik.waveit.utils.LogsManager;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.MovingAverage;
import com.norvevik.waveit.utils.TypefaceSpan;
import com.norvevik.waveit.utils.UIUtils;
import com.norvevik.waveit.utils.UserRepository;
import com.norvevik.waveit.utils.WaveItRepository;
import com.norvevik.waveit.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * An activity representing a list of nearby Shows. Touching a joined show
 * leads to a {@link ShowDisplayActivity}; touching one of the user's own
 * shows leads to a {@link CreateShowActivity}.
 */
public class ShowListActivity extends BaseWaveitActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Intent extra key for a show handed to this screen; onCreate reads it into pushShow and
     * startTasks opens it once.
     */
    public static final String KEY_SHOW = "key_show";

    private static final String TAG = ShowListActivity.class.getName();
    /**
     * Bundle key under which onSaveInstanceState stores the adapter rows and onCreate restores
     * them.
     */
    private static final String ARG_SHOWS_LIST = "arg_show_list";

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane = false;
    /**
     * isFABOpen tracks the floating menu and blocks row clicks while it is open; isFormSettings is
     * set on return from the settings request and consumed by the next onResume.
     */
    private boolean isFABOpen, isFormSettings = false;
    /**
     * Guard for loadShows: true from sending the zipped request until its success or error
     * callback runs, so overlapping refreshes are dropped rather than queued.
     */
    private boolean waitingResponse = false;

    private GetsApi getsApi;
    private TransactionsApi transactionsApi;
    private WaveItRepository waveItRepository;
    private UserRepository userRepository;
    /**
     * Show passed in the launching intent, opened by startTasks after the first load and then
     * cleared so later resumes don't reopen it.
     */
    private Show pushShow;

    private CoordinatorLayout coordinatorLayout;
    private FloatingActionButton fab;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout linearLightShow, linearFlashShow, gradientBackground;
    private ShowViewAdapter adapter;
    private Toolbar toolbar;
    private AlertDialog progressDialog, internetDialog;
    private TextView textViewMessage;
    private GPSTracker mGps;
    /**
     * Full copies of the user's own shows from the last load; a row click on an own show swaps in
     * the matching entry from here before opening the editor.
     */
    private ArrayList<Show> myShowsList;
    /**
     * Ids of shows the user has joined, replaced on each non-empty load, appended on join and
     * pruned on leave. Membership checks elsewhere read it, so it must be updated before channel
     * or topic subscription and after unsubscription.
     */
    private ArrayList<Integer> joinedShowsList;
    private Typeface helveticaNeueLight, helveticaNeue;
    /**
     * Stays null unless the Bluetooth sensor is enabled and the launch count is below 3; the join
     * paths check for null and then send only the GPS sensor.
     */
    private BluetoothUtils bluetooth;
    private NavigationView navigationView;

    //Subscriptions
    private Subscription mSubscriptionShows, mSubscriptionJoin, mSubscriptionLeave;

    /**
     * Plain launch intent with no show extra, so startTasks opens nothing beyond the list.
     */
    public static Intent getIntent(final Context ctx) {
        return new Intent(ctx, ShowListActivity.class);
    }

    /**
     * Launch intent carrying a show under KEY_SHOW; after the first resume this screen opens that
     * show's display screen.
     */
    public static Intent getIntent(final Context ctx, final Show show) {
        final Intent i = new Intent(ctx, ShowListActivity.class);
        i.putExtra(KEY_SHOW, show);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); //Utilization of navigation view
            SpannableString s = new SpannableString(toolbar.getTitle());
            // Applies the custom font across the whole title text; exclusive-exclusive span flags
            // mean text inserted at either end would not pick up the font.
            s.setSpan(new TypefaceSpan(this, "HelveticaNeueMedium.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }
        helveticaNeueLight = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLight.ttf");
        helveticaNeue = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue.ttf");

        // Both API clients come from the application object, so all screens share the same
        // instances.
        getsApi = ((MainApplication) getApplication()).getGetsApi();
        transactionsApi = ((MainApplication) getApplication()).getTransactionsApi();
        userRepository = new UserRepository(this);
        waveItRepository = new WaveItRepository(this);
        joinedShowsList = new ArrayList<>();
        // Both dialogs are built once and reused; the loading dialog is shown before each join,
        // leave or deep-link request and dismissed by that request's callbacks.
        progressDialog = CustomAlertDialog.createLoadingDialog(this);
        internetDialog = CustomAlertDialog.getDialogNotInternet(this);
        SoundEffects.getInstance().init(this);
        mGps = new GPSTracker(ShowListActivity.this);
        myShowsList = new ArrayList<>();
        // Bluetooth is set up only when its sensor is enabled and the app has launched fewer than
        // 3 times.
        if (waveItRepository.getSensorState(Constants.SENSOR_BLUETOOTH) && userRepository.getCountLaunch() < 3)
            bluetooth = new BluetoothUtils(ShowListActivity.this, new Handler()); //Initializing bluetooth sensor
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        textViewMessage = (TextView) findViewById(R.id.msgWaiting2);
        textViewMessage.setTypeface(helveticaNeueLight);

        // A fresh start reads the optional show extra and starts with empty rows; a recreated
        // screen restores the saved rows and leaves pushShow null, so the passed show is not
        // opened a second time.
        if(savedInstanceState == null) {
            if (getIntent().getExtras() != null) {

                pushShow = getIntent().getExtras().getParcelable(ShowListActivity.KEY_SHOW);
            }
            adapter = new ShowViewAdapter(new ArrayList<Show>());
        } else {
            // onSaveInstanceState always writes this key, so the restored list is non-null and
            // becomes the adapter's own backing list.
            ArrayList<Show> list = savedInstanceState.getParcelableArrayList(ARG_SHOWS_LIST);
            adapter = new ShowViewAdapter(list);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View recyclerView = findViewById(R.id.show_list);
        ((RecyclerView)recyclerView).setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        gradientBackground = (LinearLayout) findViewById(R.id.gradientBackground);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The spinner is stopped at once; loadShows shows no progress of its own, and
                // pulls made while a request is pending are ignored by its waitingResponse guard.
                swipeRefreshLayout.setRefreshing(false);
                loadShows();
            }
        });
            ((TextView) findViewById(R.id.textLightShow)).setTypeface(helveticaNeueLight);
            ((TextView) findViewById(R.id.textAddFlash)).setTypeface(helveticaNeueLight);
            fab = (FloatingActionButton) findViewById(R.id.fab);
            linearLightShow = (LinearLayout) findViewById(R.id.linearLightShow);
            linearFlashShow = (LinearLayout) findViewById(R.id.linearAddFlash);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Opening needs connectivity, since both menu rows lead to creating a show;
                    // closing is allowed offline.
                    if (!isFABOpen) {
                            if (ConnectivityReceiver.isConnected()) {
                                showFABMenu();
                            } else {
                                CustomAlertDialog.customAlert(ShowListActivity.this,
                                        R.string.title_not_internet, R.string.msg_not_internet, R.string.label_got_it);
                            }
                    } else {
                        closeFABMenu();
                    }
                }
            });
            linearLightShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    closeFABMenu();
                    // The light-show row passes 0 and the flash row passes 1 to the create screen;
                    // each row closes the menu first so its translated rows slide back.
                    startActivity(CreateShowActivity.getIntent(ShowListActivity.this, 0));
                }
            });
            linearFlashShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    closeFABMenu();
                    startActivity(CreateShowActivity.getIntent(ShowListActivity.this, 1));
                }
            });

        // A recreated screen (a rotation, say) has already joined through the link.
        if (savedInstanceState == null) {
            deepLinkAction();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.activityResumed();
        MainApplication.setCurrentlyVisible(getLocalClassName(), this);
        // Clears any checked drawer item so the menu shows no selection after returning from a
        // screen opened from it.
        int size = navigationView.getMenu().size();
        for (int i = 0; i < size; i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }

        // Set by onActivityResult for the settings request, which also shows the loading dialog.
        // The next resume then waits DELAY_TO_VERIFY_SETTINGS_CHANGE ms before loading instead of
        // loading at once.
        if (isFormSettings) {
            // Reset before posting so a later resume without another settings round trip loads
            // immediately.
            isFormSettings = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startTasks();
                }
            }, Constants.DELAY_TO_VERIFY_SETTINGS_CHANGE);
        } else {
            startTasks();
        }
    }

    /**
     * Loads the list and, if a show arrived in the intent, opens its display screen at once
     * without waiting for the load to finish.
     */
    public void startTasks() {
        loadShows();
        if (pushShow != null) {
            startActivity(ShowDisplayActivity.getIntent(ShowListActivity.this, pushShow));
            pushShow = null;
        }
    }

    /**
     * Skips a finishing activity, where showing a dialog can fail, and a dialog that is already
     * visible, so repeated calls don't stack it.
     */
    public void showInternetDialog() {
        if (!isFinishing() && !internetDialog.isShowing()) {
            internetDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainApplication.activityPaused();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending list, join and leave requests so their callbacks don't touch views after
        // the activity is destroyed.
        if (mSubscriptionShows != null && !mSubscriptionShows.isUnsubscribed()) {
            mSubscriptionShows.unsubscribe();
        }
        if (mSubscriptionJoin != null && !mSubscriptionJoin.isUnsubscribed()) {
            mSubscriptionJoin.unsubscribe();
        }
        if (mSubscriptionLeave != null && !mSubscriptionLeave.isUnsubscribed()) {
            mSubscriptionLeave.unsubscribe();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty adapter is saved as an empty list rather than skipped, so the restore in
        // onCreate finds the key.
        if (adapter.getList() != null && adapter.getList().size() > 0) {
            outState.putParcelableArrayList(ARG_SHOWS_LIST, adapter.getList());
        } else {
            outState.putParcelableArrayList(ARG_SHOWS_LIST, new ArrayList<Show>());
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Two-pane mode depends on the detail container being in the current layout. Nothing here
        // sets it back to false, so once on it stays on for this instance; the menu rebuild then
        // reveals the delete item.
        if (findViewById(R.id.show_detail_container) != null) {
            mTwoPane = true;
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_details_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Delete is visible only in two-pane mode; returning true keeps the menu shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem delete = menu.findItem(R.id.action_delete);
        delete.setVisible(mTwoPane);

        return true;
    }

    /**
     * Closes the drawer on back if it is open.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle Drawer navigation view menu item clicks here.
        switch (item.getItemId()) {
            // Only the contact and introduction items open screens; any other id just closes the
            // drawer.
            case R.id.nav_contact:
                startActivity(new Intent(this, TeamActivity.class));
                break;
            case R.id.nav_introduction:
                startActivity(new Intent(this, IntroductionActivity.class));
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showFABMenu() {
        // Rotation and the dim background change only on a closed-to-open transition, so repeated
        // calls don't keep turning the button by 45 degrees.
        if (!isFABOpen) {
            fab.animate().rotationBy(45);
            gradientBackground.setVisibility(View.VISIBLE);
        }
        isFABOpen = true;
        linearLightShow.setVisibility(View.VISIBLE);
        linearFlashShow.setVisibility(View.VISIBLE);
        // The two rows slide up by different dimensions so they stack above the button instead of
        // overlapping.
        linearLightShow.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
        linearFlashShow.animate().translationY(-getResources().getDimension(R.dimen.standard_100));
    }

    private void closeFABMenu() {
        // Mirrors showFABMenu: the button turns back 45 degrees only if the menu was open.
        if (isFABOpen) {
            fab.animate().rotationBy(-45);
            gradientBackground.setVisibility(View.GONE);
        }
        isFABOpen = false;
        linearLightShow.animate().translationY(0);
        // The listener stays on this view's animator, so it also fires after later open
        // animations; the isFABOpen check then keeps the rows visible.
        linearFlashShow.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Rows are hidden only when the slide-down ends and the menu is still closed, so
                // reopening mid-animation leaves them visible.
                if (!isFABOpen) {
                    linearLightShow.setVisibility(View.GONE);
                    linearFlashShow.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Acts only on ACTION_VIEW intents. It is called from onCreate on a fresh start, and the
     * loading dialog shown here is dismissed by the join callbacks.
     */
    public void deepLinkAction() {
        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();
        // Only a view intent is a join link; any other launch action does nothing here.
        if (Intent.ACTION_VIEW.equals(appLinkAction)) {
            progressDialog.show();
            try {
                Show show = new Show();
                // The show id is the link text with a fixed prefix removed, parsed as an integer,
                // and only the id is set on the otherwise empty show.
                show.setId(Integer.parseInt(appLinkData.toString().replace("https://shows.example/join/?id=", "")));
                joinToAShow(show);
            } catch (Exception e) {
                progressDialog.dismiss();
            }
        }
    }

    public void startDisplay(Show show) {
        // && binds tighter than ||, so the check reads (joined and in the list) or id is 0. With
        // joined ids [7, 12], id 12 opens, id 5 does not, and id 0 opens even when the list is
        // null.
        if (joinedShowsList != null && joinedShowsList.contains(show.getId()) || show.getId() == 0) {
            startActivity(ShowDisplayActivity.getIntent(ShowListActivity.this, show));
        }
    }

    public void loadShows() {
        // A second call while a request is pending returns without doing anything, including
        // leaving any visible loading dialog up.
        if (!waitingResponse) {
            // Location is required because nearby shows are looked up by the device's latitude and
            // longitude.
            if (mGps != null && mGps.canGetLocation(false)) {
                mGps.isGpsAlertShowed = false;
                // Local time captured before sending, paired with the server's time in the
                // response to feed the clock correction factor.
                final long currentMillisInit = MovingAverage.getCurrentTime();
                waitingResponse = true;
                // zip emits once, when both the nearby and the own-shows requests have each
                // emitted; an error from either one goes to the error callback instead.
                mSubscriptionShows = Observable.zip(getsApi.getNearbyShows(userRepository.getUserUUID(),
                        mGps.getLatitude(), mGps.getLongitude(), Locale.getDefault().getLanguage().toUpperCase())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                        getsApi.getMyShows(userRepository.getUserUUID())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()),
                        new Func2<ShowsListResponse, ShowGetResponse, ShowsMergedResponse>() {
                            @Override
                            public ShowsMergedResponse call(ShowsListResponse shows,
                                                            ShowGetResponse myShows) {
                                // Combines the two responses so a single callback can read shows,
                                // joined ids, own shows and server time.
                                return new ShowsMergedResponse(shows, myShows);
                            }
                        })
                        .subscribe(new Action1<ShowsMergedResponse>() {
                            @Override
                            public void call(ShowsMergedResponse response) {
                                // Cleared first so the next refresh can run even if later steps in
                                // this callback throw.
                                waitingResponse = false;
                                progressDialog.dismiss();
                                if (response != null) {
                                    if (response.getServerMillis() != null) {
                                        // Clock correction is updated only when the response
                                        // carries server time.
                                        MainApplication.systemCorrectionFactor.analyzeAdd(currentMillisInit, response.getServerMillis());
                                    }
                                    // An empty or null result leaves the previous rows and joined
                                    // ids in place rather than clearing them; only a non-empty
                                    // list replaces both and resubscribes the joined channels.
                                    if (response.getShows() != null && response.getShows().size() > 0) {
                                        adapter.refresh(response.getShows());
                                        joinedShowsList = response.getCurrentlyShows();
                                        subscribeToJoinedShows(joinedShowsList);
                                    }
                                    // Own shows are replaced whenever present, even if the nearby
                                    // list was empty.
                                    if (response.getMyShows() != null) {
                                        myShowsList = response.getMyShows();
                                    }

                                }
                                // The waiting message shows exactly when the adapter holds no rows
                                // after this response.
                                if (adapter.getList() != null && adapter.getList().size() > 0) {
                                    textViewMessage.setVisibility(View.GONE);
                                } else {
                                    textViewMessage.setVisibility(View.VISIBLE);
                                }
                            }

                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // The guard is cleared before the dialog and message updates,
                                // which are wrapped in try so a failure there is only logged.
                                waitingResponse = false;
                                String log = getString(R.string.log_msg_on_error, "loadShows()", throwable.getMessage());
                                try {
                                    progressDialog.dismiss();
                                    if (adapter.getList() != null && adapter.getList().size() > 0) {
                                        textViewMessage.setVisibility(View.GONE);
                                    } else {
                                        textViewMessage.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, log + e.getMessage());
                                }
                                Log.e(TAG, throwable.getMessage());
                            }
                        });
            } else if (mGps != null) {
                // Without location the loading dialog is closed and the location settings prompt
                // shown; a null tracker does neither.
                progressDialog.dismiss();
                mGps.showSettingsAlert();
            }
        }
    }

    /**
     * Opens the display screen for each show in the given list that has a non-zero id, a non-zero
     * start date, is joined and is not the user's own.
     */
    public void checkShowHasStarted(ArrayList<Show> list) {
        for (Show show : list) {
            if (show.getId() != 0 && show.getStartDate() != 0
                    && joinedShowsList.contains(show.getId()) && !show.isMyShow()) {
                startDisplay(show);
            }
        }
    }

    public void joinToAShow(final Show show) {
        // Joins from a deep link. Without location it only closes the dialog that deepLinkAction
        // opened.
        if (mGps.canGetLocation(true)) { //Go to configuration
            Sensor sensor = new Sensor(mGps);
            sensor.setSensorId(Constants.SENSOR_GPS);
            ArrayList<Sensor> sensorsList = new ArrayList<>();
            sensorsList.add(sensor);
            // GPS is always sent; the Bluetooth sensor is added only when enabled, created at
            // startup and holding a reading.
            if (waveItRepository.getSensorState(Constants.SENSOR_BLUETOOTH)
                    && bluetooth != null && bluetooth.sensor != null) {
                sensorsList.add(bluetooth.sensor);
            }
            UserDataForRequest body = UserDataForRequest.create(userRepository.getUserUUID(),
                    sensorsList, -1);
            Observable<JoinLeaveResponse> observable = transactionsApi.join(show.getId(), body);
            // Join requests share one subscription with the adapter's join, so a new join from
            // either path cancels any pending one.
            if (mSubscriptionJoin != null && !mSubscriptionJoin.isUnsubscribed()) {
                mSubscriptionJoin.unsubscribe();
            }
            mSubscriptionJoin = observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<JoinLeaveResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            String log = getString(R.string.log_msg_on_error, "joinToAShow()", e.getMessage());
                            LogsManager.generateLogsOnSD(ShowListActivity.this, log);
                            Log.e(TAG, log);

                        }

                        @Override
                        public void onNext(JoinLeaveResponse response) {
                            // On success the member token is stored for a later leave, and the id
                            // is added to joinedShowsList before subscribing, since both subscribe
                            // helpers require membership.
                            if (response.getResult().equals(Constants.SUCCESS_API_CALL)) {
                                userRepository.storeMemberToken(response.getMemberToken());
                                if (joinedShowsList == null) {
                                    joinedShowsList = new ArrayList<>();
                                }
                                joinedShowsList.add(show.getId());
                                maybeSubscribeToShowChannel(show.getId());
                                maybeSubscribeToShowTopic(show.getId());
                                ((MainApplication) getApplication()).logAnalyticsEvent(Constants.ANALYTICS_JOIN);
                            }
                            progressDialog.dismiss();
                            adapter.notifyDataSetChanged();
                            // Called whatever the result; startDisplay opens the screen only if
                            // the id is now in joinedShowsList or is 0.
                            startDisplay(show);
                        }
                    });
        } else {
            // Location is unavailable; only the loading dialog is closed.
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings request is handled; every other result is ignored.
        if (requestCode == Constants.REQUEST_SETTINGS_INTERNET) {
            // onActivityResult runs before onResume, so this flag makes that resume wait
            // DELAY_TO_VERIFY_SETTINGS_CHANGE ms, with the loading dialog up, before loading.
            isFormSettings = true;
            progressDialog.show();
        }
    }

    /**
     * Binds the show rows and routes row and button clicks to join, leave, editing or display,
     * reading the activity's joinedShowsList, myShowsList and dialogs.
     */
    public class ShowViewAdapter extends RecyclerView.Adapter<ShowViewAdapter.ViewHolderShow> {

        /**
         * The list handed to the constructor is used directly, not copied; refresh clears and
         * refills it in place, and the activity saves and edits this same list.
         */
        private final ArrayList<Show> mValues;

        ShowViewAdapter(ArrayList<Show> show) {
            mValues = show;
        }

        @Override
        public ViewHolderShow onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_show, parent, false);
            return new ViewHolderShow(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolderShow holder, int position) {
            // A null entry binds nothing, so a recycled holder keeps whatever it showed before.
            if (mValues.get(position) != null) {
                holder.mItem = mValues.get(position);
                holder.mName.setTypeface(helveticaNeueLight);
                holder.mMembers.setTypeface(helveticaNeueLight);
                holder.backgroundJoin.setTypeface(helveticaNeue);
                holder.backgroundLeave.setTypeface(helveticaNeue);
                holder.backgroundMine.setTypeface(helveticaNeue);
                holder.mName.setText(mValues.get(position).getName());
                // INVISIBLE rather than GONE keeps the row layout the same size when a show has no
                // members.
                if (holder.mItem.getNumberOfMembers() == 0) {
                    holder.mMembers.setVisibility(View.INVISIBLE);
                } else {
                    holder.mMembers.setVisibility(View.VISIBLE);
                    // The count selects the plural form and fills the text, so 1 yields the
                    // singular string and 5 the plural one showing 5.
                    holder.mMembers.setText(getResources().
                            getQuantityString(R.plurals.plural_member, holder.mItem.getNumberOfMembers(),
                                    holder.mItem.getNumberOfMembers()));

                }
                // Passes the holder, joinedShowsList and this activity to UIUtils for the row's
                // status views.
                UIUtils.updateShowItemStatus(holder, joinedShowsList, ShowListActivity.this);

                // One listener serves both the join and leave buttons; membership is checked at
                // click time, so it follows joins and leaves made after binding.
                View.OnClickListener onClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are ignored while the floating menu is open; otherwise the
                        // loading dialog goes up and the chosen request dismisses it.
                        if (!isFABOpen) {
                            progressDialog.show();
                            if (joinedShowsList != null && joinedShowsList.contains(holder.mItem.getId())) {
                                leaveShow(holder);
                            } else {
                                joinToAShow(holder);
                            }
                        }
                    }
                };
                holder.backgroundJoin.setOnClickListener(onClick);
                holder.backgroundLeave.setOnClickListener(onClick);

                // Whole-row clicks choose by ownership first, then membership, so an own show
                // opens the editor even if it is also joined.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isFABOpen) {
                            // Reads the tracker's canGetLocation field directly rather than
                            // calling the method as the join paths do.
                            if (mGps.canGetLocation) {
                                if (holder.mItem.isMyShow()) {
                                    // Swaps the row's show for the matching own-show entry from
                                    // the last load before opening the editor; with no match the
                                    // row's show is passed unchanged.
                                    for (Show show : myShowsList) {
                                        if (holder.mItem.getId() == show.getId()) {
                                            holder.mItem = show;
                                            break;
                                        }
                                    }
                                    startActivity(CreateShowActivity.getIntent(ShowListActivity.this, holder.mItem));
                                } else if (joinedShowsList != null && joinedShowsList.contains(holder.mItem.getId())) {
                                    startActivity(ShowDisplayActivity.getIntent(ShowListActivity.this, holder.mItem));
                                } else {

                                    // A nearby show that isn't joined opens nothing; the snackbar
                                    // asks the user to join first.
                                    Snackbar.make(coordinatorLayout, R.string.msg_need_to_join, Snackbar.LENGTH_LONG).show();
                                }
                            } else {
                                mGps.showSettingsAlert();
                            }
                        }
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public ArrayList<Show> getList() {
            return mValues;
        }

        public void refresh(List<Show> showsList) {
            // Clears and refills the existing list rather than swapping it, keeping mValues the
            // same object the activity saves and edits.
            mValues.clear();
            for (Show show : showsList) {
                mValues.add(show);
            }
            notifyDataSetChanged();
        }

        void joinToAShow(final ViewHolderShow holder) {
            // The show and its id are captured now because the holder can be rebound to another
            // show before the join response arrives.
            final Show show = holder.mItem;
            final int id = holder.mItem.getId();
            if (mGps.canGetLocation(true)) { //Go to configuration
                Sensor sensor = new Sensor(mGps);
                sensor.setSensorId(Constants.SENSOR_GPS);
                ArrayList<Sensor> sensorsList = new ArrayList<>();
                sensorsList.add(sensor);
                if (waveItRepository.getSensorState(Constants.SENSOR_BLUETOOTH)
                        && bluetooth != null && bluetooth.sensor != null) {
                    sensorsList.add(bluetooth.sensor);
                }
                UserDataForRequest body = UserDataForRequest.create(userRepository.getUserUUID(),
                        sensorsList, -1);
                Observable<JoinLeaveResponse> observable = transactionsApi.join(holder.mItem.getId(), body);
                // Same shared join subscription as the activity's joinToAShow, so a later tap
                // cancels an earlier pending join.
                if (mSubscriptionJoin != null && !mSubscriptionJoin.isUnsubscribed()) {
                    mSubscriptionJoin.unsubscribe();
                }
                mSubscriptionJoin = observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<JoinLeaveResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                String log = getString(R.string.log_msg_on_error, "joinToAShow()", e.getMessage());
                                Log.e(TAG, log);
                                LogsManager.generateLogsOnSD(ShowListActivity.this, log);

                            }

                            @Override
                            public void onNext(JoinLeaveResponse response) {
                                if (response.getResult().equals(Constants.SUCCESS_API_CALL)) {
                                    userRepository.storeMemberToken(response.getMemberToken());
                                    if (joinedShowsList == null) {
                                        joinedShowsList = new ArrayList<>();
                                    }
                                    joinedShowsList.add(id);
                                    maybeSubscribeToShowChannel(id);
                                    maybeSubscribeToShowTopic(id);
                                    ((MainApplication) getApplication()).logAnalyticsEvent(Constants.ANALYTICS_JOIN);
                                } else {
                                    // Unlike the deep-link join, a failed result here shows a
                                    // snackbar.
                                    Snackbar.make(coordinatorLayout, R.string.msg_not_join, Snackbar.LENGTH_LONG).show();
                                }
                                progressDialog.dismiss();
                                adapter.notifyDataSetChanged();
                                // Uses the captured show, not holder.mItem, so the display check
                                // targets the show that was tapped.
                                startDisplay(show);

                            }
                        });
            } else {
                progressDialog.dismiss();
            }

        }

        void leaveShow(final ViewHolderShow holder) {
            // Sends the member token stored by the last successful join. The id is captured because
            // the holder can be rebound to another show before the response arrives.
            final int id = holder.mItem.getId();
            ShowActionRequest body = ShowActionRequest.create(userRepository.getUserUUID(), "",
                    holder.mItem.getId(), userRepository.getUserMemberToken());
            // The leave endpoint takes the id as a string path value and again in the request
            // body.
            Observable<JoinLeaveResponse> observable = transactionsApi.leaveShow(String.valueOf(holder.mItem.getId()), body);
            if (mSubscriptionLeave != null && !mSubscriptionLeave.isUnsubscribed()) {
                mSubscriptionLeave.unsubscribe();
            }
            mSubscriptionLeave = observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<JoinLeaveResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            String log = getString(R.string.log_msg_on_error, "leaveShow()", e.getMessage());
                            Log.e(TAG, log);
                            LogsManager.generateLogsOnSD(ShowListActivity.this, log);
                        }

                        @Override
                        public void onNext(JoinLeaveResponse response) {
                            // The dialog is closed before the result check, so both success and
                            // failure end with it dismissed.
                            progressDialog.dismiss();
                            if (response.getResult().equals(Constants.SUCCESS_API_CALL)) {
                                // Unsubscribing must come before the id is removed below, because
                                // both helpers skip shows that are not in joinedShowsList.
                                unubscribeToShowChannel(id);
                                unubscribeToShowTopic(id);
                                if (joinedShowsList == null) {
                                    joinedShowsList = new ArrayList<>();
                                }
                                // Compares an Integer element with an int, which unboxes, so ids
                                // are compared by value. remove(i) is the index overload, not
                                // remove(Object); i steps back so a repeated id next to it goes too.
                                for (int i = 0; i < joinedShowsList.size(); i++) {
                                    if (joinedShowsList.get(i) == id) {
                                        joinedShowsList.remove(i--);
                                    }
                                }
                                ((MainApplication) getApplication()).logAnalyticsEvent(Constants.ANALYTICS_LEAVE);
                            } else {
                                Snackbar.make(coordinatorLayout, R.string.msg_not_leave, Snackbar.LENGTH_LONG).show();
                            }
                            // Refreshes every row so the tapped row's status reflects the updated
                            // joinedShowsList.
                            adapter.notifyDataSetChanged();
                        }
                    });
        }

        /**
         * Looks up the row views once per holder; mItem is reassigned on every bind, so click
         * listeners read the show bound at click time.
         */
        public class ViewHolderShow extends RecyclerView.ViewHolder {
            public final View mDivider;
            public final View mView;
            public final TextView mName, mMembers, mLocation, backgroundJoin, backgroundLeave, backgroundMine, mStarted;
            public Show mItem;

            ViewHolderShow(View view) {
                super(view);
                mView = view;
                mName = (TextView) itemView.findViewById(R.id.textViewName);
                mMembers = (TextView) itemView.findViewById(R.id.textViewMembers);
                mLocation = (TextView) itemView.findViewById(R.id.textViewLocation);
                backgroundJoin = (TextView) itemView.findViewById(R.id.backgroundJoin);
                backgroundLeave = (TextView) itemView.findViewById(R.id.backgroundLeave);
                backgroundMine = (TextView) itemView.findViewById(R.id.backgroundMine);
                mStarted = (TextView) itemView.findViewById(R.id.textViewStarted);
                mDivider = itemView.findViewById(R.id.divider);
            }
        }
    }

    /**
     * Renames the first row whose id matches, leaving others untouched; the redraw is posted with
     * runOnUiThread so callers on other threads can use it.
     */
    public void updateShowName(Show showToUpdate) {
        for (Show show : adapter.getList()) {
            if (show.getId() == showToUpdate.getId()) {
                show.setName(showToUpdate.getName());
                break;
            }
        }
        // Redraws even when no row matched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * -1 marks no match; only the first row with a matching id is removed and nothing happens
     * otherwise.
     */
    public void deleteShow(Show showToDelete) {
        int position = -1;
        for (int i = 0; i < adapter.getList().size(); i++) {
            if (adapter.getList().get(i).getId() == showToDelete.getId()) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            adapter.getList().remove(position);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * Requires a realtime gateway and membership in joinedShowsList, so callers must add the id to
     * that list first.
     */
    private void maybeSubscribeToShowChannel(int showId) {
        // Only subscribe when a gateway exists and we are a member of this show
        if (realtimeGateway != null && isShowMember(showId)) {
            // Channel name is the show prefix followed by the id, the same form
            // onRealtimeMessageReceived parses back into an id.
            String channel = Constants.REALTIME_SHOW_PREFIX + showId;
            realtimeGateway.subscribeToChannel(channel);
            realtimeGateway.bindToEvent(channel, Constants.EVENT_SHOW_STARTED);
            realtimeGateway.bindToEvent(channel, Constants.EVENT_SHOW_STOPPED);
            Log.d("REALTIME", "Subscribing to channel: " + channel);
        }
    }

    /**
     * Unbinds both events before leaving the channel, reversing the order used when subscribing.
     */
    private void unubscribeToShowChannel(int showId) {
        // Only unsubscribe when a gateway exists and we are a member of this show
        if (realtimeGateway != null && isShowMember(showId)) {
            String channel = Constants.REALTIME_SHOW_PREFIX + showId;
            realtimeGateway.unbindToEvent(channel, Constants.EVENT_SHOW_STARTED);
            realtimeGateway.unbindToEvent(channel, Constants.EVENT_SHOW_STOPPED);
            realtimeGateway.unsubscribeToChannel(channel);
            Log.d("REALTIME", "Unsubscribing to channel: " + channel);
        }
    }

    /**
     * Push topics use the same prefix-plus-id name as realtime channels, subscribed only after a
     * join confirmed here.
     */
    private void maybeSubscribeToShowTopic(int showId) {
        // Only subscribe when we are a member of this show
        if (FirebaseMessaging.getInstance() != null && isShowMember(showId)) {
            String topic = Constants.REALTIME_SHOW_PREFIX + showId;
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    private void unubscribeToShowTopic(int showId) {
        // Only unsubscribe when we are a member of this show
        if (FirebaseMessaging.getInstance() != null && isShowMember(showId)) {
            String topic = Constants.REALTIME_SHOW_PREFIX + showId;
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }

    /**
     * Membership test behind all subscribe and unsubscribe helpers; a null list counts as not a
     * member.
     */
    private boolean isShowMember(int showId) {
        return joinedShowsList != null && joinedShowsList.contains(showId);
    }

    /**
     * Resubscribes realtime channels only, not push topics, for every joined id; a null list is
     * skipped.
     */
    private void subscribeToJoinedShows(ArrayList<Integer> joinedShows) {
        if (joinedShows == null) {
            return;
        }
        // Each id passes the membership check only if it is in joinedShowsList, which holds when
        // called with that list.
        for (Integer i: joinedShows) {
            maybeSubscribeToShowChannel(i);
        }
    }


    @Override
    protected void onRealtimeMessageReceived(RealtimeMessage message) {
        // A started event strips the prefix from the channel to get the show id, so the prefix
        // followed by 42 gives 42, and then offers every row with that id to startDisplay.
        switch (message.getEvent()) {
            // if the show has been started -->
            case Constants.EVENT_SHOW_STARTED:
                // start the display activity for this show
                int showId = Integer.parseInt(message.getChannel().replace(Constants.REALTIME_SHOW_PREFIX, ""));
                for (Show show : this.adapter.getList()) {
                    if (show.getId() == showId) {
                        startDisplay(show);
                    }
                }
                break;
            // A stopped event is ignored here; every other event reloads the list.
            case Constants.EVENT_SHOW_STOPPED:
                break;
            default:
                // any other event refreshes the list
                this.loadShows();
                break;
        }
    }

    @Override
    protected void onConfigureRealtimeGateway(RealtimeGateway gateway) {
        // After the base activity's setup, subscribes the channels of shows already joined,
        // covering joins made while no gateway existed, which maybeSubscribeToShowChannel skipped.
        super.onConfigureRealtimeGateway(gateway);
        subscribeToJoinedShows(joinedShowsList);
    }
}
