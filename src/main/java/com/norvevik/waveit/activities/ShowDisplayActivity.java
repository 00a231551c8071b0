package com.norvevik.waveit.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.norvevik.waveit.R;
import com.norvevik.waveit.api.GetsApi;
import com.norvevik.waveit.api.TransactionsApi;
import com.norvevik.waveit.api.request.ShareLinkRequest;
import com.norvevik.waveit.api.request.ShowActionRequest;
import com.norvevik.waveit.api.request.UserDataForRequest;
import com.norvevik.waveit.api.response.CommandsListResponse;
import com.norvevik.waveit.api.response.JoinLeaveResponse;
import com.norvevik.waveit.api.response.ShareLinkResponse;
import com.norvevik.waveit.api.response.ShowStartStopResponse;
import com.norvevik.waveit.models.Command;
import com.norvevik.waveit.models.CommandColor;
import com.norvevik.waveit.models.CommandEndShow;
import com.norvevik.waveit.models.CommandFlash;
import com.norvevik.waveit.models.Sensor;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.models.SoundEffects;
import com.norvevik.waveit.realtime.RealtimeMessage;
import com.norvevik.waveit.utils.ConnectivityReceiver;
import com.norvevik.waveit.utils.Constants;
import com.norvevik.waveit.utils.CustomAlertDialog;
import com.norvevik.waveit.utils.DateUtils;
import com.norvevik.waveit.utils.GPSTracker;
import com.norvevik.waveit.utils.LogsManager;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.MovingAverage;
import com.norvevik.waveit.utils.UserRepository;
import com.norvevik.waveit.utils.WaveItRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * realtimeGateway and the overridden onRealtimeMessageReceived come from BaseWaveitActivity.
 */
public class ShowDisplayActivity extends BaseWaveitActivity {

  public static final String TAG = ShowDisplayActivity.class.getSimpleName();
  /**
   * Bundle key for the waiting screen's second line, saved in onSaveInstanceState and read back
   * into message in onCreate.
   */
  private static final String KEY_MSG = "key_msg";
  public static final String KEY_SHOW = "key_show";
  private Show mShow;
  private CoordinatorLayout coordinatorLayout;
  public RelativeLayout relativeColor, relativeFade, relativeStop, relativeDefault, relativeProgress;
  public boolean vibrato;
  private TextView percentage;
  public TextView msgWaiting2;
  private TextView msgWaiting1;
  private TextView stopLink;
  private TextView btnStopShow;
  private ImageView imageProgress;
  /**
   * Absolute gap in ms between now and the corrected start, set by countDown and zeroed by
   * initTasks; isShowStarted counts any positive value as started.
   */
  private long timeToStart;
  /**
   * isStopping is true from the stop confirmation until the stop request ends, and getNewCommands
   * sends nothing while it is set. isFlashOn mirrors the torch state and is cleared when the
   * camera is released.
   */
  private boolean isStopping, isFlashOn;
  public boolean phoneFacingUser;
  public boolean mTwoPane;
  public UserRepository userRepository;
  public WaveItRepository waveItRepository;
  public TransactionsApi transactionsApi;
  public GetsApi getsApi;
  public String[] commandTypes;
  public ArrayList<Command> commandsList;
  private Date showStartDate;
  /**
   * Server start time shifted by the correction factor's average and offset; it is 0 while no show
   * is loaded, and it is the base of isShowFinished.
   */
  private long showStartDateFix;
  /**
   * Sum of the command durations from prepareCommands; showStartDateFix plus this value is the
   * show's end time.
   */
  public long totalDuration;
  private Handler handler;
  /**
   * Position in commandsList of the command being checked; executeCommands and getCheckCommand
   * move it forward and stopTasks puts it back to 0.
   */
  private int commandIndex;
  /**
   * Highest command id received so far, sent with every commands request; stopTasks resets it to
   * 0.
   */
  public int lastCommand = 0;
  public Runnable runnableShows;
  /**
   * Keeps getNewCommands from sending a second request while one is pending; cleared in
   * onCompleted and onError.
   */
  private boolean waitingResponse = false;
  private Subscription mSubscriptionCommands;
  private Subscription mSubscriptionLeave;
  private Subscription mSubscriptionStop;
  /**
   * Id of the command playback starts from; when its check executes it, the waiting layout is
   * swapped for the show layers.
   */
  private int firstCommand;
  public GPSTracker gps;
  public String message;
  private AlertDialog progressDialog;
  private Camera camera;
  public Camera.Parameters params;
  /**
   * Counts camera permission checks so that onRequestPermissionsResult asks again at most once
   * after a denial.
   */
  private int cameraPermissionRequests = 0;
  private Handler handlerProgress = new Handler();
  public CountDownTimer countDownTimer;
  Runnable runnableProgress;
  /**
   * Steps left on the 15-step progress ring; startProgressBar counts it down and stopTasks sets it
   * back to 15.
   */
  int intPercentage = 15;
  /**
   * Timeouts so far for the current stopShow attempt.
   */
  public int failureApiRequest;
  public int currentOrientation;
  ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
  private Subscription shareSubscription;
  Future longRunningTaskFuture;
  /**
   * Interval in ms at which a getCheckCommand runnable reposts itself.
   */
  public static final int TIME_CHECK_COMMAND = 100;
  /**
   * countDown shows the progress ring only when at least this many ms remain before the corrected
   * start.
   */
  public static final int MIN_TIME_TO_START = 999;
  public static final int COUNT_INTERVAL = 1000;

  /**
   * The show travels as a parcelable extra under KEY_SHOW, which onCreate reads when there is no
   * saved state.
   */
  public static Intent getIntent(Context context, Show mShow) {
    Intent intent = new Intent(context, ShowDisplayActivity.class);
    intent.putExtra(KEY_SHOW, mShow);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fullscreen and keep-screen-on let the display serve as the light for the whole show.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_show_display);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle("");
    }
    progressDialog = CustomAlertDialog.createLoadingDialog(this);
    transactionsApi = ((MainApplication) getApplication()).getTransactionsApi();
    getsApi = ((MainApplication) getApplication()).getGetsApi();
    userRepository = new UserRepository(this);
    waveItRepository = new WaveItRepository(this);
    coordinatorLayout = findViewById(R.id.coordinatorLayout);
    relativeColor = findViewById(R.id.relativeBaseColor);
    relativeFade = findViewById(R.id.relativeFade);
    relativeStop = findViewById(R.id.relativeStop);
    relativeDefault = findViewById(R.id.relativeDefault);
    relativeProgress = findViewById(R.id.relativeProgress);
    imageProgress = findViewById(R.id.imageProgress);
    msgWaiting1 = findViewById(R.id.msgWaiting1);
    msgWaiting2 = findViewById(R.id.msgWaiting2);
    percentage = findViewById(R.id.percentage);
    stopLink = findViewById(R.id.stopLink);
    btnStopShow = findViewById(R.id.btnStopShow);
    TextView msgProgress1 = findViewById(R.id.msgProgress1);
    TextView msgProgress2 = findViewById(R.id.msgProgress2);
    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLight.ttf");
    msgWaiting1.setTypeface(tf);
    msgWaiting2.setTypeface(tf);
    percentage.setTypeface(tf);
    stopLink.setTypeface(tf);
    btnStopShow.setTypeface(tf);
    msgProgress1.setTypeface(tf);
    msgProgress2.setTypeface(tf);
    commandTypes = getResources().getStringArray(R.array.commandTypes);
    SoundEffects.getInstance().init(this);
    // Saved state takes precedence over the launch intent, so after recreation the show and the
    // pending waiting message come from the Bundle.
    if (savedInstanceState != null) {
      message = savedInstanceState.getString(KEY_MSG);
      mShow = savedInstanceState.getParcelable(KEY_SHOW);
    } else {
      message = "";
      mShow = getIntent().getParcelableExtra(KEY_SHOW);
    }
    // One listener serves both the stop link and the stop button, and it decides between stop and
    // leave by ownership.
    View.OnClickListener listenerStop = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The show owner stops the show for everyone through the server. Any other user leaves
        // the show with the member token.
        if (mShow != null && mShow.isMyShow()) {
          CustomAlertDialog.customAlert(ShowDisplayActivity.this,
            R.string.title_stop_show,
            R.string.msg_stop_show_confirmation,
            R.string.label_stop,
            R.string.label_cancel,
            new CustomAlertDialog.CustomAlertClicks() {
              @Override
              public void positiveClick() {
                progressDialog.show();
                // stopTasks runs before isStopping is set, so the schedule is cleared first and
                // getNewCommands then stays idle while the stop request is pending.
                stopTasks();
                isStopping = true;
                stopShow();
              }
            });
        } else {
          CustomAlertDialog.customAlert(ShowDisplayActivity.this,
            R.string.title_stop_show,
            R.string.msg_leave_show_confirmation,
            R.string.label_leave_show,
            R.string.label_cancel,
            new CustomAlertDialog.CustomAlertClicks() {
              @Override
              public void positiveClick() {
                progressDialog.show();
                stopTasks();
                leaveShow();
              }
            });
        }
      }
    };
    stopLink.setOnClickListener(listenerStop);
    btnStopShow.setOnClickListener(listenerStop);
    gps = new GPSTracker(this);
    // Only a show of type flash_show needs the camera, so other shows never ask for that
    // permission.
    if (mShow != null && mShow.getType() != null && mShow.getType().equals("flash_show")) {
      checkCameraPermission();
    }
    // While vibrato is false, the show-stopped handling vibrates the phone for 600 ms.
    vibrato = false;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The visible second line is saved so that clearDisplayScreen can show it once more after
    // recreation.
    savedInstanceState.putString(KEY_MSG, msgWaiting2.getText().toString());
    savedInstanceState.putParcelable(KEY_SHOW, mShow);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.display_show_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Home goes through onBackPressed, so the owner gets the same stop confirmation as with the
    // back key.
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    } else if (id == R.id.action_share) {
      getShareLink();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering as currently visible is what lets getNewCommands send requests, since it
    // compares getCurrentlyVisible with this class name.
    MainApplication.activityResumed();
    MainApplication.setCurrentlyVisible(getLocalClassName(), this);
    // stopTasks releases the camera when the screen stops, so a flash show opens it again here
    // once its permission is granted.
    if (mShow != null && mShow.getType() != null && mShow.getType().equals("flash_show")
      && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
      cameraGranted();
    }
    // The request started by initTasks answers asynchronously, so initDisplayScreen runs on the
    // state left by stopTasks; with no start date and timeToStart at 0 it shows the not-started
    // screen until the response arrives.
    initTasks();
    initDisplayScreen();
  }

  @Override
  protected void onPause() {
    MainApplication.activityPaused();
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Playback does not continue while the screen is stopped; onResume fetches and schedules the
    // commands again from the current time.
    stopTasks();
    if (handler != null) {
      handler.removeCallbacks(runnableShows);
      handler.removeCallbacksAndMessages(null);
    }
    if (runnableShows != null) {
      runnableShows = null;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unsubscribing pending requests keeps their callbacks from reaching the destroyed activity.
    if (mSubscriptionCommands != null && !mSubscriptionCommands.isUnsubscribed())
      mSubscriptionCommands.unsubscribe();
    if (mSubscriptionStop != null && !mSubscriptionStop.isUnsubscribed())
      mSubscriptionStop.unsubscribe();
    if (mSubscriptionLeave != null && !mSubscriptionLeave.isUnsubscribed())
      mSubscriptionLeave.unsubscribe();
    if (shareSubscription != null && !shareSubscription.isUnsubscribed())
      shareSubscription.unsubscribe();
  }

  /**
   * Fetches only when isShowFinished is true. A fresh activity or one just cleared by stopTasks
   * has showStartDateFix and totalDuration at 0, so 0 < now and the fetch runs; while a loaded
   * show is still before its end nothing is fetched.
   */
  public void initTasks() {
    if (isShowFinished()) {
      // A new handler is needed because getCheckCommand reposts itself only while handler is
      // non-null.
      handler = new Handler();
      timeToStart = 0;
      if (mShow != null) {
        getNewCommands();
      }
    }
  }

  private void getShareLink() {
    // Asks the link service for a short form of the show's long link, retrying RETRY_COUNT times;
    // if it still fails, the long link is shared instead.
    shareSubscription = transactionsApi
      .getShortLink("YOUR_API_KEY", new ShareLinkRequest(Constants.getLongLink(this, mShow.getId())))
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
          Constants.executeShareActions(Constants.getLongLink(ShowDisplayActivity.this,mShow.getId()) ,ShowDisplayActivity.this);
        }

        @Override
        public void onNext(ShareLinkResponse response) {
          Constants.executeShareActions(response.getShortLink() ,ShowDisplayActivity.this);
        }
      });
  }


  /**
   * A show that has started and not finished is left as it is, so the playback layers stay on
   * screen.
   */
  public void initDisplayScreen() {
    if (!isShowStarted()) {
      clearDisplayScreen(getString(R.string.msg_com_back_later), getString(R.string.msg_show_has_not_started));
    } else if (isShowFinished()) {
      clearDisplayScreen(getString(R.string.msg_see_you_next), getString(R.string.msg_show_finished));
    }
  }

  /**
   * Cancels every scheduled callback, the timer, GPS and the camera, and zeroes the schedule
   * state. With showStartDateFix and totalDuration back at 0, isShowFinished returns true, which
   * lets the next initTasks fetch again.
   */
  public void stopTasks() {
    if (handler != null) {
      handler.removeCallbacks(runnableShows);
      handler.removeCallbacksAndMessages(null);
    }
    if (runnableShows != null) {
      runnableShows = null;
    }
    if (countDownTimer != null) {
      countDownTimer.cancel();
      // CountDownTimer.cancel does not call onFinish, so it is called here directly.
      countDownTimer.onFinish();
    }
    if (gps != null) {
      gps.stopUsingGPS("stopTasks Show Display");
    }
    // The camera is released so that other apps can use it, and with it the torch goes off.
    // cameraGranted opens it again only while camera is null.
    if (camera != null) {
      camera.release();
      camera = null;
      isFlashOn = false;
    }
    if (handlerProgress != null) {
      handlerProgress.removeCallbacks(runnableProgress);
      handlerProgress.removeCallbacksAndMessages(null);
    }
    if (runnableProgress != null) {
      runnableProgress = null;
    }
    intPercentage = 15;
    // The ring reset is posted with runOnUiThread, so it reaches the views on the UI thread
    // whichever thread calls stopTasks.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ProgressBar mProgress = findViewById(R.id.circularProgressbar);
        mProgress.setProgress(0);
        percentage.setText("15");
      }
    });
    SoundEffects.getInstance().stopSound();
    lastCommand = 0;
    showStartDateFix = 0;
    totalDuration = 0;
    commandIndex = 0;
    showStartDate = null;
    // A null list lets the next response go through prepareCommands instead of being treated as a
    // show in progress.
    commandsList = null;
    turnOffFlash();
  }

  /**
   * Shows the waiting layout with two lines of text and hides every playback layer.
   */
  public void clearDisplayScreen(String msg1, String msg2) {
    relativeProgress.setVisibility(View.GONE);
    relativeColor.setVisibility(View.GONE);
    relativeFade.setVisibility(View.GONE);
    relativeStop.setVisibility(View.GONE);
    relativeDefault.setVisibility(View.VISIBLE);
    // A message restored from saved state replaces the second line once, under the come-back-later
    // title, and is then cleared so later calls show msg1 and msg2.
    if (message.isEmpty()) {
      msgWaiting1.setText(msg1);
      msgWaiting2.setText(msg2);
    } else {
      msgWaiting1.setText(getString(R.string.msg_com_back_later));
      msgWaiting2.setText(message);
      message = "";
    }
    // Only the owner sees the stop link on the waiting screen.
    if (mShow != null && mShow.isMyShow()) {
      stopLink.setVisibility(View.VISIBLE);
    } else {
      stopLink.setVisibility(View.GONE);
    }
  }

  /**
   * Swaps the waiting and progress layouts for the playback layers. It does nothing when a list
   * has been loaded but is empty; a null list still switches.
   */
  public void clearToDisplayShow() {
    if (commandsList != null && commandsList.isEmpty()) {
      return;
    }
    relativeProgress.setVisibility(View.GONE);
    relativeDefault.setVisibility(View.GONE);
    stopLink.setVisibility(View.GONE);
    relativeColor.setVisibility(View.VISIBLE);
    relativeFade.setVisibility(View.VISIBLE);
    relativeStop.setVisibility(View.VISIBLE);
  }

  /*
      ******* Web service
    */
  public void stopShow() {
    // A stop request carries the admin token and an empty member token.
    ShowActionRequest showActionRequest = ShowActionRequest.create(userRepository.getUserUUID(), mShow.getAdminToken(), mShow.getId(), "");
    Observable<ShowStartStopResponse> observable = transactionsApi.stopShow(String.valueOf(mShow.getId()), showActionRequest);
    // Any earlier stop subscription is cancelled, so each retry replaces the previous one.
    if (mSubscriptionStop != null && !mSubscriptionStop.isUnsubscribed()) {
      mSubscriptionStop.unsubscribe();
    }
    mSubscriptionStop = observable
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .unsubscribeOn(Schedulers.io())
      .subscribe(new Subscriber<ShowStartStopResponse>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
          // A timeout is recognized only by the word Timeout in the error text; any other error
          // ends the attempt at once.
          if (e.toString().contains("Timeout")) {
            // On a timeout, the request is retried up to three more times, and the progress dialog
            // stays up during the retries. After the last retry the dialog closes, isStopping is
            // cleared and the counter goes back to 0 for the next stop attempt.
            if (failureApiRequest < Constants.RETRY_COUNT) {
              failureApiRequest++;
              Log.e(TAG, getString(R.string.log_msg_on_error, "Timeout stopShow()", e.getMessage()));
              stopShow();
            } else {
              failureApiRequest = 0;
              progressDialog.dismiss();
              isStopping = false;
              if (!ConnectivityReceiver.isConnected()) {
                CustomAlertDialog.customAlert(ShowDisplayActivity.this,
                  R.string.title_not_internet,
                  R.string.msg_not_internet,
                  R.string.label_got_it);
              } else {
                CustomAlertDialog.openDialogUnknownError(ShowDisplayActivity.this);
              }
            }
          } else {
            progressDialog.dismiss();
            isStopping = false;
            if (!ConnectivityReceiver.isConnected()) {
              CustomAlertDialog.customAlert(ShowDisplayActivity.this,
                R.string.title_not_internet,
                R.string.msg_not_internet,
                R.string.label_got_it);
            } else {
              CustomAlertDialog.openDialogUnknownError(ShowDisplayActivity.this);
            }
          }
          // This line logs every error, including each timeout that leads to a retry.
          Log.e(TAG, getString(R.string.log_msg_on_error, "stopShow()", e.getMessage()));

        }

        @Override
        public void onNext(ShowStartStopResponse response) {
          progressDialog.dismiss();
          isStopping = false;
          // Only a success result finishes the activity; any other result leaves it open with the
          // dialog closed and isStopping cleared.
          if (response.getResult() != null && response.getResult().equals(Constants.SUCCESS_API_CALL)) {
            ((MainApplication) getApplication()).logAnalyticsEvent(Constants.ANALYTICS_STOP);
            MainApplication.setStartShow(false);
            finish();
          }
        }
      });
  }

  void leaveShow() {
    // A leave request carries the member token and an empty admin token.
    ShowActionRequest showActionRequest = ShowActionRequest.create(userRepository.getUserUUID(), "", mShow.getId(), userRepository.getUserMemberToken());
    Observable<JoinLeaveResponse> observable = transactionsApi.leaveShow(String.valueOf(mShow.getId()), showActionRequest);
    if (mSubscriptionLeave != null && !mSubscriptionLeave.isUnsubscribed()) {
      mSubscriptionLeave.unsubscribe();
    }
    mSubscriptionLeave = observable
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
          Log.e(TAG, getString(R.string.log_msg_on_error, "leaveShow()", e.getMessage()));
          if (!ConnectivityReceiver.isConnected()) {
            CustomAlertDialog.customAlert(ShowDisplayActivity.this,
              R.string.title_not_internet,
              R.string.msg_not_internet,
              R.string.label_got_it);
          } else {
            CustomAlertDialog.openDialogUnknownError(ShowDisplayActivity.this);
          }

        }

        @Override
        public void onNext(JoinLeaveResponse response) {
          progressDialog.dismiss();
          // On success the phone drops its realtime channel and push topic for this show, so no
          // more start or stop events for it arrive.
          if (response.getResult().equals(Constants.SUCCESS_API_CALL)) {
            unubscribeToShowChannel(mShow.getId());
            unubscribeToShowTopic(mShow.getId());
            ((MainApplication) getApplication()).logAnalyticsEvent(Constants.ANALYTICS_LEAVE);
            finish();
          }
        }
      });
  }


  // Unsubcribing to realtime events...
  private void unubscribeToShowChannel(int showId) {
    // The channel name is the show prefix plus the id; both show events are unbound before the
    // channel itself is left.
    if (realtimeGateway != null) {
      String channelName = Constants.REALTIME_SHOW_PREFIX + showId;
      realtimeGateway.unbindToEvent(channelName, Constants.EVENT_SHOW_STARTED);
      realtimeGateway.unbindToEvent(channelName, Constants.EVENT_SHOW_STOPPED);
      realtimeGateway.unsubscribeToChannel(channelName);
      Log.d("REALTIME", "Unsubscribing to channel: " + channelName);
    }
  }

  private void unubscribeToShowTopic(int showId) {
    // The push topic uses the same prefixed name as the realtime channel.
    if (FirebaseMessaging.getInstance() != null) {
      String topicName = Constants.REALTIME_SHOW_PREFIX + showId;
      FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
    }
  }

  /**
   * Every commands request carries one sensor, built from the current GPS tracker and marked
   * SENSOR_GPS.
   */
  private ArrayList<Sensor> getSensors() {
    Sensor sensor = new Sensor(gps);
    sensor.setSensorId(Constants.SENSOR_GPS);
    ArrayList<Sensor> sensors = new ArrayList<>();
    sensors.add(sensor);
    return sensors;
  }

  /**
   * Sends nothing unless this activity is the visible one, no stop is pending, no request is
   * outstanding and GPS can give a location.
   */
  public void getNewCommands() {
    if (MainApplication.getCurrentlyVisible().equals(this.getLocalClassName())) {
      if (!isStopping && !waitingResponse && gps.canGetLocation(true)) {
        UserDataForRequest userDataForRequest = UserDataForRequest.create(userRepository.getUserUUID(), getSensors(), lastCommand);
        // The send time is kept so that, with the server's millis in the reply, the correction
        // factor can estimate the clock difference.
        final long currentMillisInit = MovingAverage.getCurrentTime();
        Observable<CommandsListResponse> observable = getsApi.getCommandsByShow(String.valueOf(mShow.getId()), userDataForRequest);
        // Set before subscribing and cleared in onCompleted or onError, so a burst of realtime
        // start events sends only one request.
        waitingResponse = true;
        mSubscriptionCommands = observable
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .unsubscribeOn(Schedulers.io())
          .subscribe(new Subscriber<CommandsListResponse>() {
            @Override
            public void onCompleted() {
              waitingResponse = false;
            }

            @Override
            public void onError(Throwable e) {
              waitingResponse = false;
              Log.e(TAG, getString(R.string.log_msg_on_error, "getNewCommands()", e.getMessage()));
              // On failure the waiting layout is shown again.
              relativeDefault.setVisibility(View.VISIBLE);
              if (!ConnectivityReceiver.isConnected()) {
                CustomAlertDialog.customAlert(ShowDisplayActivity.this,
                  R.string.title_not_internet,
                  R.string.msg_not_internet,
                  R.string.label_got_it);
              } else {
                CustomAlertDialog.openDialogUnknownError(ShowDisplayActivity.this);
              }
            }

            @Override
            public void onNext(CommandsListResponse response) {
              // A start date and server millis in the reply mean the show has a start time;
              // without them the show is not running.
              if (response.getStartDate() != null && response.getServerMillis() != null) {
                if (response.getCommands() != null && !response.getCommands().isEmpty()) {
                  phoneFacingUser = response.isPhoneFacingUser();
                  Date dateStartFromServer = DateUtils.getDateByString(response.getStartDate());
                  //calculate average time
                  MainApplication.systemCorrectionFactor.analyzeAdd(currentMillisInit, response.getServerMillis());
                  // A loaded list means playback is already under way, so the new commands are
                  // only logged and the running schedule is kept.
                  if (commandsList != null && !commandsList.isEmpty()) {
                    String msg = getString(R.string.log_msg_check, "getNewCommands(): commandsList with commands, show has started");
                    Log.e(TAG, msg);
                    LogsManager.generateLogsOnSD(ShowDisplayActivity.this, msg);
                  } else {
                    prepareCommands(dateStartFromServer.getTime(), response.getCommands());
                    // countDown runs only if the end computed from the new commands is still
                    // ahead.
                    if (!isShowFinished()) {
                      countDown();
                    }
                  }
                } else {
                  String msg = getString(R.string.log_msg_check, "getNewCommands(): commandsList = 0");
                  Log.e(TAG, msg);
                  LogsManager.generateLogsOnSD(ShowDisplayActivity.this, msg);
                }
              } else {
                // With a show loaded, a reply without a start date is handled like a realtime
                // stop: schedule cleared, fetch restarted, finished screen shown.
                if (commandsList != null && showStartDate != null) {
                  MainApplication.setStartShow(true);
                  stopTasks();
                  initTasks();
                  clearDisplayScreen(getString(R.string.msg_see_you_next), getString(R.string.msg_show_finished));
                  // stopTasks has just zeroed showStartDateFix and totalDuration, so this compares
                  // 0 with the current time and the phone vibrates whenever vibrato is false.
                  if (showStartDateFix + totalDuration <= MovingAverage.getCurrentTime() && !vibrato) {
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    v.vibrate(600);
                  }
                }
                // A deleted show is recognized by the server's error text; the user is sent to the
                // show list and this screen closes.
                if (response.getError() != null && response.getError().contains(getString(R.string.server_msg_show_deleted))) { // show has been deleted
                  stopTasks();
                  Intent intent = new Intent(getApplicationContext(), ShowListActivity.class);
                  startActivity(intent);
                  finish();
                }
              }
            }
          });
      }
    }
  }

  /**
   * Rebuilds commandsList with each command starting where the previous one ends. With
   * showStartTime 10,000 and durations 3,000 then 2,000, the first runs 10,000 to 13,000, the
   * second 13,000 to 15,000, and totalDuration becomes 5,000.
   */
  public void prepareCommands(long showStartTime, ArrayList<Command> commands) {
    showStartDate = new Date(showStartTime);
    // Start and end dates stored on the commands stay in server time; only this show start gets
    // both the average and the offset added.
    showStartDateFix = showStartTime + MainApplication.systemCorrectionFactor.getAverage() + MainApplication.systemCorrectionFactor.getOffset();
    long currentMillis = MovingAverage.getCurrentTime();
    Log.d(TAG, "WS - Preparing commands with start date: " + showStartTime + ", current time is: " + currentMillis);

    totalDuration = 0;
    commandsList = new ArrayList<>();
    long startMillis = showStartTime;
    for (Command command : commands) {
      // lastCommand keeps the highest id in the reply, whatever order the commands come in.
      if (command.getCommandId() > lastCommand) {
        lastCommand = command.getCommandId();
      }
      if (!commandsList.contains(command)) {
        // An end-show command gets a duration of 0.01, so it takes an almost empty slot at its
        // place in the sequence.
        if (command.getType().equals(commandTypes[2])) {
          command.setDuration(0.01);
        }
        command.setStartDate(new Date(startMillis));
        command.setEndDate(new Date(startMillis + command.getDuration()));
        // commandTypes index 0 becomes a flash command, 1 a color command and 2 an end-show
        // command; any other type still gets dates and shifts the later commands but is not added
        // to the list.
        if (command.getType().equals(commandTypes[0])) {
          commandsList.add(new CommandFlash(command));
        } else if (command.getType().equals(commandTypes[1])) {
          commandsList.add(new CommandColor(command));
        } else if (command.getType().equals(commandTypes[2])) {
          commandsList.add(new CommandEndShow(command));
        }
        totalDuration += command.getDuration();
        startMillis = command.getEndDate().getTime();
      }
    }
  }

  public void countDown() {
    long currentMillis = MovingAverage.getCurrentTime();
    // Math.abs drops the sign, so the next test also checks that the start is still ahead. With
    // the start 5,000 ms away, 5,000 ≥ 999 and the ring steps every 333 ms.
    timeToStart = Math.abs(currentMillis - (showStartDateFix));
    if (mShow != null && mShow.isMyShow()) {
      stopLink.setVisibility(View.VISIBLE);
      btnStopShow.setText(R.string.label_stop_show);
    } else {
      stopLink.setVisibility(View.GONE);
      btnStopShow.setText(R.string.label_leave);
    }
    if (timeToStart >= MIN_TIME_TO_START && MovingAverage.getCurrentTime() < showStartDateFix) {
      relativeDefault.setVisibility(View.GONE);
      relativeProgress.setVisibility(View.VISIBLE);
      if (mShow != null && mShow.getType() != null && mShow.getType().equals("flash_show")) {
        imageProgress.setImageDrawable(getResources().getDrawable(R.drawable.bg_hold_phone_flash));
      } else {
        imageProgress.setImageDrawable(getResources().getDrawable(R.drawable.bg_hold_phone_light));
      }
      startProgressBar(timeToStart);

    } else {
      clearToDisplayShow();
    }
    // The first command is always handed over; executeCommands walks forward past any that have
    // already ended.
    executeCommands(commandsList.get(0));
  }

  /**
   * Chooses by the command's dates plus the correction average: a future command is checked as is,
   * a running one is shortened, an ended one is skipped while later commands remain.
   */
  public void executeCommands(Command command) {
    if (command.getStartDate().getTime() + MainApplication.systemCorrectionFactor.getAverage() > MovingAverage.getCurrentTime()) {
      Log.i(TAG, "schedule: " + command.getCommandId() + ", Date: " + command.getStartDate() + ", Long:" + command.getStartDate().getTime() + ", duration: " + String.valueOf(command.getDuration()));
      firstCommand = command.getCommandId();
      getCheckCommand(command).run();
    } else {
      if (command.getEndDate().getTime() + MainApplication.systemCorrectionFactor.getAverage() > MovingAverage.getCurrentTime()) {
        // A command already under way is cut to the time it has left, in seconds (2500 ms left
        // gives 2.5). If that is 0, the command is skipped, unless it is the last one. Otherwise it
        // restarts 10 ms from now.
        command.setDuration((((command.getEndDate().getTime() + MainApplication.systemCorrectionFactor.getAverage()) - (MovingAverage.getCurrentTime())) / 1000.0));
        if (command.getDuration() != 0 || commandIndex + 1 >= commandsList.size()) {
          command.setStartDate(new Date(MovingAverage.getCurrentTime() + 10));
          Log.i(TAG, "schedule partial: " + command.getCommandId() + ", Start: " + command.getStartDate() + ", duration: " + command.getDuration());
          firstCommand = command.getCommandId();
          getCheckCommand(command).run();
        } else {
          commandIndex++;
          firstCommand = commandsList.get(commandIndex).getCommandId();
          executeCommands(commandsList.get(commandIndex));
          Log.w(TAG, " NOT schedule, next command: " + command.getCommandId() + ", Start: " + command.getStartDate() + ", duration: " + command.getDuration());
        }
      } else if (commandIndex + 1 < commandsList.size()) {
        commandIndex++;
        executeCommands(commandsList.get(commandIndex));
        Log.w(TAG, " NOT schedule2, next command: " + command.getCommandId() + ", Start: " + command.getStartDate() + ", duration: " + command.getDuration());

      } else {
        // The last command has already ended: its check runs once, so an end-show command still
        // ends the show on this phone.
        getCheckCommand(command).run();
      }

    }
  }

  /**
   * The returned runnable polls its command every TIME_CHECK_COMMAND ms, executes it once inside
   * its window and hands over to the next command's runnable near its end.
   */
  public Runnable getCheckCommand(final Command command) {
    return new Runnable() {
      @Override
      public void run() {
        long startDate = command.getStartDate().getTime() + MainApplication.systemCorrectionFactor.getAverage();
        long endDate = command.getEndDate().getTime() + MainApplication.systemCorrectionFactor.getAverage();
        // A command counts as ended 200 ms before its end, so the next command's check starts
        // early. With the end at 10,000 and now 9,850, 9,800 ≤ 9,850 and the hand-over happens.
        if ((endDate - 200) <= MovingAverage.getCurrentTime()) {
          // An end-show command runs in this late window, once, because it is only 0.01 long and
          // the in-window branch could miss it.
          if (command.getType().equals(commandTypes[2]) && !command.isExecute()) {
            command.execute(ShowDisplayActivity.this, null, 0, null, null, null, null);
          } else {
            Command nextCommand = null;
            commandIndex++;
            if (commandsList != null && commandIndex < commandsList.size()) {
              nextCommand = commandsList.get(commandIndex);
            }
            // A color or flash command with a sound is cancelled unless the next command plays the
            // same sound, so a shared sound carries on across both.
            if (command.getType().equals(commandTypes[1])) {
              if (command.getSound() != null && !command.getSound().isEmpty()) {
                if (nextCommand == null || nextCommand.getSound() == null || nextCommand.getSound().isEmpty()
                  || (nextCommand.getSound() != null && !command.getSound().equals(nextCommand.getSound()))) {
                  ((CommandColor) command).cancel();
                  Log.w("COLOR_COMMAND", "cancel");
                }
              }
            } else if (command.getType().equals(commandTypes[0])) {
              if (command.getSound() != null && !command.getSound().isEmpty()) {
                if (nextCommand == null || nextCommand.getSound() == null || nextCommand.getSound().isEmpty()
                  || (nextCommand.getSound() != null && !command.getSound().equals(nextCommand.getSound()))) {
                  ((CommandFlash) command).cancel();
                  Log.w("FLASH_COMMAND", "cancel");
                }
              }
            }
            // The next command's runnable runs at once on this thread and then reposts itself on
            // handler.
            if (nextCommand != null) {
              getCheckCommand(nextCommand).run();
            }
          }
        } else if (startDate <= MovingAverage.getCurrentTime() && (endDate) > MovingAverage.getCurrentTime()) {
          // isExecute keeps a command from being executed again on later polls inside its window.
          if (!command.isExecute()) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                try {
                  // Executing the first command switches the screen from the waiting or progress
                  // layout to the playback layers.
                  if (command.getCommandId() == firstCommand) {
                    relativeDefault.setVisibility(View.GONE);
                    clearToDisplayShow();
                    Log.w("FADE_COMMAND", "firstCommand");
                  }
                  command.execute(ShowDisplayActivity.this, null, 0, null, null, null, null);
                  Log.i(TAG, "execute : " + command.getType() + ", " + String.valueOf(command.getCommandId()));
                } catch (Exception e) {
                  String msg = getString(R.string.log_msg_error, "getCheckCommand()", e.getMessage());
                  Log.e(TAG, msg);
                }
              }
            });
          }
        }
        if (handler != null) {
          // The runnable reposts itself only while its command is outside the final 200 ms;
          // stopTasks removes pending posts from handler.
          if ((endDate - 200) >= MovingAverage.getCurrentTime()) {
            handler.postDelayed(this, TIME_CHECK_COMMAND);
          }
        }
      }
    };
  }

  /**
   * On API 23 and up it asks for the camera at run time, first explaining why if the system
   * suggests it; earlier versions open the camera at once.
   */
  private void checkCameraPermission() {
    cameraPermissionRequests++;
    final String[] permissions = new String[]{Manifest.permission.CAMERA};
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        // The rationale dialog requests the permission only when the user presses OK; Deny closes
        // it without asking.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(ShowDisplayActivity.this);
          builder.setMessage(R.string.msg_camera_permission).setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, Constants.REQUEST_CAMERA);
              }
              dialog.dismiss();
            }
          })
            .setNegativeButton(R.string.label_deny, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });
          AlertDialog alertCamera = builder.create();
          alertCamera.show();
        } else {
          requestPermissions(permissions, Constants.REQUEST_CAMERA);
        }
      } else {
        cameraGranted();
      }
    } else {
      cameraGranted();
    }
  }

  /**
   * Opens the camera once and keeps its parameters; if opening fails, camera stays null and the
   * torch methods do nothing.
   */
  public void cameraGranted() {
    if (camera == null) {
      try {
        camera = Camera.open();
        params = camera.getParameters();
      } catch (RuntimeException ex) {
        String msg = getString(R.string.log_msg_error, "checkCameraPermission()", ex.getMessage());
        Log.e(TAG, msg);
      }
    }
  }

  public void cameraDenied() {
    AlertDialog.Builder builder = new AlertDialog.Builder(ShowDisplayActivity.this);
    builder.setMessage(R.string.msg_gps_permission).setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    AlertDialog alertGPS = builder.create();
    alertGPS.show();
  }

  /**
   * A preview on an unattached SurfaceTexture is started along with torch mode; isFlashOn keeps
   * repeated calls from doing this again.
   */
  public void turnOnFlash() {
    if (!isFlashOn) {
      if (camera != null && params != null) {
        try {
          camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
          e.printStackTrace();
        }
        // Parameters are read again from the camera before each change instead of reusing the
        // stored copy.
        params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
        camera.startPreview();
        isFlashOn = true;
      }
    }
  }

  /**
   * Turns the torch off and stops the preview started by turnOnFlash, only while isFlashOn is set
   * and the camera is open.
   */
  public void turnOffFlash() {
    if (isFlashOn) {
      if (camera != null && params != null) {
        params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        camera.stopPreview();
        isFlashOn = false;
      }
    }
  }

  @Override
  public void onBackPressed() {
    if (mShow != null && mShow.isMyShow()) {
      // The owner gets a stop confirmation only once commands are loaded; before that, back just
      // closes the screen.
      if (commandsList != null && commandsList.size() > 0) {
        CustomAlertDialog.customAlert(this,
          R.string.title_stop_show,
          R.string.msg_stop_show_confirmation,
          R.string.label_stop,
          R.string.label_cancel,
          new CustomAlertDialog.CustomAlertClicks() {
            @Override
            public void positiveClick() {
              progressDialog.show();
              stopTasks();
              isStopping = true;
              stopShow();
            }
          });
      } else {
        // The screen closes first and then stopTasks clears the schedule, GPS and camera.
        super.onBackPressed();
        stopTasks();
      }
    } else {
      super.onBackPressed();
      stopTasks();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The settings request waits DELAY_TO_VERIFY_SETTINGS_CHANGE before creating a new GPSTracker
    // and fetching commands again.
    if (requestCode == Constants.REQUEST_GPS_SETTINGS) {
      progressDialog.show();
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          progressDialog.dismiss();
          gps = new GPSTracker(ShowDisplayActivity.this);
          if (mShow != null) {
            getNewCommands();
          }
        }
      }, Constants.DELAY_TO_VERIFY_SETTINGS_CHANGE);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case Constants.REQUEST_LOCATION:
        // This is the location permission result, which GPSTracker handles.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          gps.permissionGranted();
        } else {
          gps.permissionDenied();
        }
        break;
      case Constants.REQUEST_CAMERA:
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          cameraGranted();
        } else {
          // Camera permission is requested again at most once after a denial.
          if (cameraPermissionRequests < 2) {
            checkCameraPermission();
          }
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  /**
   * True once the current time passes the corrected start plus totalDuration; with
   * showStartDateFix at 100,000 and totalDuration at 5,000 it turns true after 105,000.
   */
  public boolean isShowFinished() {
    long milliseconds = showStartDateFix + totalDuration;
    return MovingAverage.getCurrentTime() > milliseconds;
  }

  /**
   * Started means a known start date already passed, or a positive timeToStart left by countDown.
   */
  public boolean isShowStarted() {
    return ((showStartDate != null && (showStartDateFix) < MovingAverage.getCurrentTime())) || timeToStart > 0;
  }

  /**
   * Counts the ring down from 15 to 0 in equal steps across the time left, with the first step
   * taken at once.
   */
  private void startProgressBar(long timeToStart) {
    final ProgressBar mProgress = findViewById(R.id.circularProgressbar);
    // With 30,000 ms left each of the 15 steps lasts 2,000 ms.
    final long millisPerStep = timeToStart / 15;
    final Handler handlerDelay = new Handler();
    runnableProgress = new Runnable() {
      public void run() {
        if (intPercentage > 0) {
          intPercentage--;
          mProgress.setProgress(15 - intPercentage);
          percentage.setText(String.valueOf(intPercentage));
          // Steps are posted on handlerProgress, so stopTasks can cancel the countdown.
          handlerProgress.postDelayed(runnableProgress, millisPerStep);
        } else {
          // 100 ms after reaching 0 the ring and its label are set back to their starting values.
          handlerDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
              Log.w("Progress", " Finished");
              intPercentage = 15;
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  mProgress.setProgress(0);
                  percentage.setText("15");
                }
              });
            }
          }, 100);
        }
      }
    };
    runnableProgress.run();
  }


  @Override
  protected void onRealtimeMessageReceived(RealtimeMessage message) {
    String event = message.getEvent();
    // Only the start and stop events are handled; any other event is ignored.
    switch (event) {
      case Constants.EVENT_SHOW_STARTED:
        // A start event fetches the command list, which goes through the same visibility, stop and
        // pending checks as any fetch.
        getNewCommands();
        break;
      case Constants.EVENT_SHOW_STOPPED:
        // A stop event clears the schedule, restarts the fetch and shows the finished screen, the
        // same steps getNewCommands takes for a reply without a start date.
        MainApplication.setStartShow(true);
        stopTasks();
        initTasks();
        clearDisplayScreen(getString(R.string.msg_see_you_next), getString(R.string.msg_show_finished));
        if (showStartDateFix + totalDuration <= MovingAverage.getCurrentTime() && !vibrato) {
          Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
          v.vibrate(600);
        }
        break;
    }
  }
}
