/*
 * Opens the app by waiting until a location can be read, then fetching four reference lists
 * (templates, sensors, effect types and sounds) in one combined request, storing them and routing
 * to the next screen. onResume starts the flow through startTasks, which may also start push-token
 * registration before calling getConstantLists. Both a successful and a failed fetch lead to
 * startMainActivity, which picks the introduction on first launch or the show list otherwise,
 * passing on any show read from the launch intent. onActivityResult chains the introduction to the
 * show list, retries after location settings, and closes this activity when the show list returns.
 * The subscription field lets getConstantLists tell a pending fetch from a finished one.
 */
package com.norvevik.waveit.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.norvevik.waveit.R;
import com.norvevik.waveit.api.GetsApi;
import com.norvevik.waveit.api.response.CommandTypesListResponse;
import com.norvevik.waveit.api.response.SensorsListResponse;
import com.norvevik.waveit.api.response.SoundsGetResponse;
import com.norvevik.waveit.api.response.TemplatesListResponse;
import com.norvevik.waveit.fcm.RegistrationIntentService;
import com.norvevik.waveit.models.ListsMergedResponse;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.models.SoundEffects;
import com.norvevik.waveit.utils.CustomAlertDialog;
import com.norvevik.waveit.utils.GPSTracker;
import com.norvevik.waveit.utils.LogsManager;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.UserRepository;
import com.norvevik.waveit.utils.WaveItRepository;
import com.norvevik.waveit.utils.Constants;

import java.util.Locale;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func4;
import rx.schedulers.Schedulers;

public class LaunchActivity extends AppCompatActivity {

    public static final String TAG = LaunchActivity.class.getSimpleName();

    /**
     * Request code given to the Play services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private AlertDialog progressDialog;
    private Subscription subscription;
    private WaveItRepository waveItRepository;
    private UserRepository userRepository;
    private GPSTracker gps;
    private GetsApi getsApi;
    private AlertDialog internetDialog;
    private boolean isFormSettings = false;
    private int retry = 0;
    /**
     * Show read from the launching intent's "show" extra; when set, it is handed to the show list.
     */
    private Show pushShow;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar while this screen is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_launch);
        getsApi = ((MainApplication) getApplication()).getGetsApi();
        userRepository = new UserRepository(this);
        waveItRepository = new WaveItRepository(this);
        gps = new GPSTracker(LaunchActivity.this);
        progressDialog = CustomAlertDialog.createLoadingDialog(this);
        SoundEffects.getInstance().init(this);
        // Extras without a "show" entry give a null string, which Gson turns into a null pushShow.
        if (getIntent().getExtras() != null) {
            pushShow = new Gson().fromJson(getIntent().getExtras().getString("show"), Show.class);
        }
        internetDialog = CustomAlertDialog.getDialogNotInternet(this);
    }

    @Override public void onResume() {
        super.onResume();
        MainApplication.activityResumed();
        MainApplication.setCurrentlyVisible(getLocalClassName(), LaunchActivity.this);
        // Runs on every resume. Once a fetch has routed on, getConstantLists does nothing, so
        // coming back to the front opens no screen a second time.
        startTasks();
    }

    @Override protected void onPause() {
        MainApplication.activityPaused();
        super.onPause();
    }

    /**
     * Stopping the tracker here is balanced by onResume, which runs the flow again.
     */
    @Override protected void onStop() {
        super.onStop();
        stopTasks();
    }

    /**
     * Cancels a pending fetch so its callbacks cannot route from a destroyed activity, and closes
     * the loading dialog.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        progressDialog.dismiss();
    }

    /**
     * Registration starts only when no token is stored and Play services is usable. The fetch is
     * tried either way, even if checkPlayServices has just called finish.
     */
    public void startTasks() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String token = prefs.getString(Constants.USER_GCM_TOKEN, null);
        if (token == null && checkPlayServices()) {
            startService(new Intent(this, RegistrationIntentService.class));
        }
        getConstantLists();
    }

    /**
     * Shows the no-internet dialog unless the activity is closing or the dialog is already up, so
     * repeated calls show it once.
     */
    public void showInternetDialog() {
        if (!isFinishing() && !internetDialog.isShowing()) {
            internetDialog.show();
        }
    }

    public void stopTasks() {
        if (gps != null) {
            gps.stopUsingGPS(getComponentName().getClassName());
        }
    }

    /**
     * Every route uses startActivityForResult so onActivityResult can chain them. The introduction
     * leads on to the show list, and the show list closes this activity when it returns.
     */
    private void startMainActivity() {
        // A first launch goes to the introduction; onActivityResult then opens the show list once
        // the introduction returns.
        if (userRepository.isFirstLaunch()) {
            userRepository.storeUser();
            startActivityForResult(new Intent(LaunchActivity.this, IntroductionActivity.class), Constants.INTRODUCTION_REQUEST_CODE);
        } else if (pushShow != null) {
            startActivityForResult(ShowListActivity.getIntent(this, pushShow), Constants.SHOW_LIST_REQUEST_CODE);
        } else {
            startActivityForResult(ShowListActivity.getIntent(this), Constants.SHOW_LIST_REQUEST_CODE);
        }
        LogsManager.generateLogsOnSD(this, "Starting Application Logs");
    }

    /**
     * Returns true only when Play services reports SUCCESS. A problem the user can resolve shows
     * Google's error dialog; any other problem shows a toast and closes the activity. Both cases
     * return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.d(TAG, getString(R.string.msg_error_device_not_supported));
                Toast.makeText(this, getString(R.string.msg_error_device_not_supported), Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    public void getConstantLists() {
        // Nothing is fetched and no screen opens until the tracker can give a location. A later
        // call, after the location permission or settings request, resumes the flow. Once a fetch
        // has routed on, later calls (a resume, a permission grant) fetch and route no more.
        if (subscription != null && subscription.isUnsubscribed()) {
            return;
        }
        if (gps != null && gps.canGetLocation(false)) {
            progressDialog.show();
            // The tracker's alert flag is cleared once a location can be read.
            gps.isGpsAlertShowed = false;
            double lat = gps.getLatitude();
            double lng = gps.getLongitude();
            // A later call (e.g. after the permission is granted) replaces a pending fetch, so only
            // one of them routes on.
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            // Zips four calls, each run on an io thread with results delivered on the main thread.
            // Templates, effect types and sounds are retried up to RETRY_COUNT more times; sensors
            // is not. The language code is upper-cased, so "en" becomes "EN". The combiner runs
            // only once all four have a value. An error from any call, once its retries are spent,
            // goes to the error callback instead.
            subscription =
                    Observable.zip(getsApi.getTemplateDetails(lat, lng, Locale.getDefault().getLanguage().toUpperCase())
                                    .retry(Constants.RETRY_COUNT)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread()),
                            getsApi.getSensors().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
                            getsApi.getEffectTypes(lat, lng, Locale.getDefault().getLanguage().toUpperCase())
                                    .retry(Constants.RETRY_COUNT)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread()),
                            getsApi.getSounds(Locale.getDefault().getLanguage().toUpperCase())
                                    .retry(Constants.RETRY_COUNT)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread()), new Func4<TemplatesListResponse, SensorsListResponse, CommandTypesListResponse, SoundsGetResponse, ListsMergedResponse>() {
                                @Override public ListsMergedResponse call(TemplatesListResponse templates, SensorsListResponse sensors,
                                        CommandTypesListResponse commands, SoundsGetResponse sounds) {
                                    return new ListsMergedResponse(templates, sensors, commands, sounds);
                                }
                            })
                            .subscribe(new Action1<ListsMergedResponse>() {
                                @Override public void call(ListsMergedResponse response) {
                                    // All four lists are stored before routing on.
                                    progressDialog.dismiss();
                                    waveItRepository.storeTemplateList(response.getTemplates());
                                    waveItRepository.storeSensorsState(response.getSensors());
                                    waveItRepository.storeEffects(response.getCommands());
                                    waveItRepository.storeSounds(response.getSounds(), LaunchActivity.this);
                                    startMainActivity();
                                }
                            }, new Action1<Throwable>() {
                                // A failed fetch still routes on, with nothing stored from this
                                // run.
                                @Override public void call(Throwable throwable) {
                                    Log.e(TAG, "getConstantLists error: " + throwable.getMessage());
                                    progressDialog.dismiss();
                                    startMainActivity();
                                }
                            });
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the show list returns, this launcher closes too.
        if (requestCode == Constants.SHOW_LIST_REQUEST_CODE) {
            finish();
        } else if (requestCode == Constants.INTRODUCTION_REQUEST_CODE) {
            // The introduction has returned, so the show list follows, with the push show if there
            // was one.
            if (pushShow != null) {
                startActivityForResult(ShowListActivity.getIntent(this, pushShow), Constants.SHOW_LIST_REQUEST_CODE);
            } else {
                startActivityForResult(ShowListActivity.getIntent(this), Constants.SHOW_LIST_REQUEST_CODE);
            }
        } else if (requestCode == Constants.REQUEST_GPS_SETTINGS) {
            // After location settings a new tracker is built and the fetch is retried; it goes
            // ahead only if the new tracker can give a location.
            gps = new GPSTracker(LaunchActivity.this);
            getConstantLists();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // On a grant the tracker is told and the lists are fetched right away. On a denial, or
            // a cancelled request with empty results, only the tracker is told.
            case Constants.REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gps.permissionGranted();
                    getConstantLists();
                } else {
                    gps.permissionDenied();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
