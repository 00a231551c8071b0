package com.norvevik.waveit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvevik.waveit.R;
import com.norvevik.waveit.api.GetsApi;
import com.norvevik.waveit.api.request.PreviewRequest;
import com.norvevik.waveit.api.response.PreviewResponse;
import com.norvevik.waveit.models.Command;
import com.norvevik.waveit.models.CommandColor;
import com.norvevik.waveit.models.CommandEndShow;
import com.norvevik.waveit.models.CommandFlash;
import com.norvevik.waveit.models.SamplePhone;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.utils.MainApplication;

import java.util.ArrayList;
import java.util.Date;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Previews a show with a set of sample phones
 */
public class ShowPreviewActivity extends AppCompatActivity {

    /**
     * The Show
     */
    private Show show;

    /**
     * List that contains the SamplePhones
     */
    private ArrayList<SamplePhone> samplePhonesList;

    /**
     * Handler object
     */
    private Handler handler;

    /**
     * Key to get the show
     */
    public static final String KEY_SHOW = "key_show";

    /**
     * GetsApi object
     */
    private GetsApi getsApi;

    private Subscription mSubscription;

    private Date startDate;

    private String[] commandTypes;

    /**
     * Interval in miliseconds to execute commands
     */
    public static final int TIME_CHECK_COMMAND = 100;

    public static final int COUNT_INTERVAL = 1000;

    private static final String TAG = ShowPreviewActivity.class.getName();

    private RelativeLayout relativeBackground;

    /**
     * Variables to set sample phones coordinates
     */
    private int currentOrientation;
    private int maxX;
    private int maxY;
    private int maxSize;
    private int minSize;

    /**
     * Indicates show end
     */
    public boolean isEnd;


    /**
     * Returns a ShowPreviewActivity intent object
     *
     * @param context Context to use
     * @param show    Show object
     * @return A intent object
     */
    public static Intent getIntent(Context context, Show show) {
        Intent intent = new Intent(context, ShowPreviewActivity.class);
        // onCreate reads the show only from this extra or from saved state, and it calls getName
        // on it straight away. The extra must therefore be present.
        intent.putExtra(KEY_SHOW, show);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_preview);

        getsApi = ((MainApplication) getApplication()).getGetsApi();

        relativeBackground = (RelativeLayout) findViewById(R.id.relativeBackground);

        TextView textTopTitle = (TextView) findViewById(R.id.topTitle);
        TextView textBottomTitle = (TextView) findViewById(R.id.bottomTitle);

        commandTypes = getResources().getStringArray(R.array.commandTypes);

        handler = new Handler();
        show = new Show();

        // A restored bundle takes priority over the launching intent, so the show saved in
        // onSaveInstanceState is used after recreation.
        if (savedInstanceState != null) {
            show = savedInstanceState.getParcelable(KEY_SHOW);
        } else {
            show = getIntent().getParcelableExtra(KEY_SHOW);
        }

        textTopTitle.setText(getString(R.string.title_top_preview) + " " + show.getName());
        textBottomTitle.setText(getString(R.string.title_bottom_preview));

        //Calculating max size
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The field is stored here, but calculateMaxCoordinates does not read it.
        currentOrientation = Configuration.ORIENTATION_PORTRAIT;
        // The width goes into minSize and the height into maxSize. Both are measured once, here,
        // and later configuration changes reuse them.
        this.minSize = size.x;
        this.maxSize = size.y;
        calculateMaxCoordinates();

        // The request starts only after the sizes are known, because the views it creates are
        // placed using maxX, maxY and maxSize.
        getPreview();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Command checks removed in onStop start again from the clock once the phones are placed.
        if (samplePhonesList != null) {
            executeCommands();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_SHOW, show);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        this.currentOrientation = newConfig.orientation;
        // This recomputes from the sizes measured in onCreate, so maxX and maxY keep their values.
        // The loop below only re-applies positions to existing views.
        calculateMaxCoordinates();

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (samplePhonesList != null && !samplePhonesList.isEmpty()) {

                        // The main view and the fade view of each phone move to the same point, so
                        // they stay stacked.
                        for (SamplePhone samplePhone : samplePhonesList) {
                            View mainPhoneView = findViewById(samplePhone.getViewId());
                            View fadePhoneView = findViewById(samplePhone.getFadeViewId());

                            setCoordinatesPhoneView(mainPhoneView, samplePhone);
                            setCoordinatesPhoneView(fadePhoneView, samplePhone);
                        }

                    }
                } catch (Exception e) {
                    Log.e("Error changing view", e.toString());
                }
            }
        });

    }

    /**
     * Gets the sample phones
     */
    public void getPreview() {

        // With no commands list, no request runs and no phones are drawn.
        if (show.getCommandsList() != null) {

            Observable<PreviewResponse> observablePreview = getsApi.getPreview(PreviewRequest.create(show.getCommandsList()));

            // Dropping a pending earlier preview stops its result from adding a second set of
            // views.
            if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                mSubscription.unsubscribe();
            }

            // The request runs on an io thread and results arrive on the main thread, because
            // onNext adds views.
            mSubscription = observablePreview
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<PreviewResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors are only logged. The screen keeps its titles and shows no
                            // phones.
                            Log.e(TAG + " getPreview ", e.toString());
                        }

                        @Override
                        public void onNext(PreviewResponse previewResponse) {
                            // The list is replaced as a whole. onConfigurationChanged reads this
                            // same field to find the views again.
                            samplePhonesList = previewResponse.getSamplePhonesList();
                            startDate = new Date(System.currentTimeMillis());
                            addSamplePhonesViews();
                        }
                    });

        }


    }

    /**
     * Adds the views to show the phones to the screen and prepare commands
     */
    public void addSamplePhonesViews() {

        if (samplePhonesList != null) {

            for (SamplePhone samplePhone : samplePhonesList) {

                // Each phone gets two identical views. The fade view is added second, so it draws
                // above the main one. Both ids are stored on the phone because commands and
                // rotation look the views up by id.
                View phone = createPhoneView(samplePhone);
                relativeBackground.addView(phone);
                samplePhone.setViewId(phone.getId());

                View phoneFade = createPhoneView(samplePhone);
                relativeBackground.addView(phoneFade);
                samplePhone.setFadeViewId(phoneFade.getId());

                // indexOf matches by equals and returns the first hit, so equal phones get the
                // same index.
                prepareCommands(samplePhone, samplePhone.getSpectatorCommands(), samplePhonesList.indexOf(samplePhone));
            }

            // This runs once, after every phone has its views, because command runnables resolve
            // them by id.
            executeCommands();
        }


    }

    /**
     * Creates a view to represent the phone
     *
     * @param samplePhone SamplePhone object
     * @return A view
     */
    public View createPhoneView(SamplePhone samplePhone) {

        View phoneView = new View(this);

        phoneView.setBackgroundColor(Color.BLACK);
        // The size is in pixels: 15 wide by 20 high.
        phoneView.setLayoutParams(new RelativeLayout.LayoutParams(15, 20));

        setCoordinatesPhoneView(phoneView, samplePhone);

        // View.generateViewId requires API level 17.
        phoneView.setId(View.generateViewId());
        return phoneView;
    }

    /**
     * Sets the postion of a view
     *
     * @param view        The view
     * @param samplePhone SamplePhone object
     */
    public void setCoordinatesPhoneView(View view, SamplePhone samplePhone) {

        view.setX(samplePhone.getX(maxX));
        // Y is shifted down by a quarter of the height. With a height of 1920, maxY is 960 and the
        // offset is 480.
        view.setY(samplePhone.getY(maxY) + maxSize / 4);

    }

    /**
     * Calculates max values for drawing the phones
     */
    public void calculateMaxCoordinates() {
        // X spans the full width and Y half the height. For a 1080x1920 screen, maxX is 1080 and
        // maxY is 960.
        this.maxX = this.minSize;
        this.maxY = this.maxSize / 2;
    }

    /**
     * Prepares the commands of a phone before they are executed: laid end to end from 500 ms after
     * startDate, so that executeCommands finds the first one still ahead of the clock, and each
     * wrapped by its type (the preview end runs as the end of show)
     *
     * @param samplePhone The SamplePhone that will recibe the commands
     * @param commands    The actual list of commands stored in the phone
     * @param phoneIndex  Index of the phone in the list of sample phones
     */
    public void prepareCommands(SamplePhone samplePhone, ArrayList<Command> commands, int phoneIndex) {
        ArrayList<Command> preparedCommands = new ArrayList<>();
        long startMillis = startDate.getTime() + 500;
        for (Command command : commands) {
            command.setStartDate(new Date(startMillis));
            command.setEndDate(new Date(startMillis + command.getDuration()));
            if (command.getType().equals(commandTypes[0])) {
                preparedCommands.add(new CommandFlash(command));
            } else if (command.getType().equals(commandTypes[1])) {
                preparedCommands.add(new CommandColor(command));
            } else if (command.getType().equals(commandTypes[5])) {
                preparedCommands.add(new CommandEndShow(command));
            }
            startMillis = command.getEndDate().getTime();
        }
        samplePhone.setSpectatorCommands(preparedCommands);
    }

    /**
     * Review the list of commands to be executed by a phone looking for a execution time
     */
    public void executeCommands() {

        // This assumes samplePhonesList and every phone's command list are non-null.
        // addSamplePhonesViews calls it only after its null check.
        for (final SamplePhone samplePhone : samplePhonesList) {

            for (int j = 0; j < samplePhone.getSpectatorCommands().size(); j++) {

                final Command command = samplePhone.getSpectatorCommands().get(j);

                // The runnable polls every TIME_CHECK_COMMAND ms on the main thread, since the
                // handler was created in onCreate.
                final Runnable commandAction = new Runnable() {
                    @Override
                    public void run() {
                        long startDate = command.getStartDate().getTime();
                        long endDate = command.getEndDate().getTime();

                        // Inside [start, end), each tick calls execute again unless isExecute
                        // reports true.
                        if (System.currentTimeMillis() >= startDate
                                && System.currentTimeMillis() < endDate) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        if (!command.isExecute()) {
                                            command.execute(null, ShowPreviewActivity.this, 0, null, null,
                                                    findViewById(samplePhone.getViewId()), findViewById(samplePhone.getFadeViewId()));
                                            Log.i(getComponentName().getClassName(), "execute : " + command.getType() + ", " + command.getCommandId());
                                        }
                                    } catch (Exception e) {
                                        Log.e("Error executing Command", e.toString());
                                    }
                                }
                            });

                        } else if (System.currentTimeMillis() > endDate) {

                            if (command.getType().equals(commandTypes[5])) {
                                command.execute(null, ShowPreviewActivity.this, 0, null, null,
                                        findViewById(samplePhone.getViewId()), findViewById(samplePhone.getFadeViewId()));
                                Log.i(getComponentName().getClassName(), "execute : " + command.getType() + ", " + command.getCommandId());
                            }

                            Log.i(getComponentName().getClassName(), "cancel: " + command.getType() + ", " + command.getCommandId());

                        }

                        // The runnable reposts itself until the end date is reached. onStop
                        // removes these callbacks and onStart posts them again.
                        if (handler != null && System.currentTimeMillis() < endDate) {
                            handler.postDelayed(this, TIME_CHECK_COMMAND);
                        }

                    }

                };

                //Review if start date has not past, this allows to execute commands in the future
                if (command.getStartDate().getTime() > System.currentTimeMillis()) {
                    Log.i(getComponentName().getClassName(), "schedule: " + command.getCommandId() + ", Start " + command.getStartDate() + ", duration: " + command.getDuration());
                    // A future command starts polling now and waits inside the loop until its
                    // start time arrives.
                    commandAction.run();
                } else if (command.getEndDate().getTime() > System.currentTimeMillis()) {
                    // For a command already running, this is start + duration - now in
                    // milliseconds, stored in seconds. For example, start 10000, duration 5000 and
                    // now 12500 give 2500, stored as 2.5.
                    long commandTime = command.getStartDate().getTime()
                            + (command.getDuration() - System.currentTimeMillis());
                    command.setDuration(commandTime / 1000.0);

                    // The rest of the command runs from 10 ms from now. Commands whose end has
                    // already passed are not scheduled, except the preview end, which runs at
                    // once.
                    if (command.getDuration() != 0) {
                        command.setStartDate(new Date(System.currentTimeMillis() + 10));
                        Log.i(getComponentName().getClassName(), "schedule2: " + command.getCommandId() + ", Start: " + command.getStartDate() + ", duration: " + command.getDuration());
                        commandAction.run();
                    } else {
                        Log.w("Show Preview schedule", " NOT schedule2: " + command.getCommandId() + ", Start: " + command.getStartDate() + ", duration: " + command.getDuration());
                    }
                } else if (command.getType().equals(commandTypes[5])) {
                    commandAction.run();
                }

            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // This clears every pending command check. onStart restarts them.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }
}
