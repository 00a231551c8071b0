/*
 * Lets a user ask for a password reset by email. The submit button runs validateEmail, which
 * checks the address and passes it to forgetPassword. That method sends the request off the main
 * thread, shows a loading dialog, and ends in a dialog whose OK closes the screen. On success the
 * activity finishes with RESULT_OK and its own launching intent as the result data; on error it
 * only finishes. The pending request is held in mSubscriptionPassword, which a new request or
 * onDestroy cancels.
 */
package com.norvevik.waveit.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.norvevik.waveit.R;
import com.norvevik.waveit.api.GetsApi;
import com.norvevik.waveit.api.response.ForgetPasswordResponse;
import com.norvevik.waveit.utils.CustomAlertDialog;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.UserRepository;
import com.norvevik.waveit.utils.Validators;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ResetPasswordActivity extends AppCompatActivity {

    private AlertDialog progressDialog;
    private Subscription mSubscriptionPassword;
    private TextView editEmail;
    private CallbackManager callbackManager;
    private UserRepository userRepository;
    private GetsApi getsApi;
    private static final String TAG = ResetPasswordActivity.class.getName();

    private TwitterAuthClient mTwitterAuthClient = new TwitterAuthClient();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        getsApi = ((MainApplication) getApplication()).getGetsApi();
        progressDialog = CustomAlertDialog.createLoadingDialog(this);

        Toolbar toolbarHome = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        ImageView imageArrowBack = (ImageView) findViewById(R.id.imageArrowBack);

        editEmail = (TextView) findViewById(R.id.input_email);
        Button btnSubmit = (Button) findViewById(R.id.btn_submit);

        setSupportActionBar(toolbarHome);
        // toolbarTitle is the one title: the action bar shows none of its own.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle.setText(R.string.title_forget_password);

        // The arrow closes the screen without setting a result, so the caller gets
        // RESULT_CANCELED.
        imageArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                validateEmail();
            }
        });
    }

    @Override public void onResume() {
        super.onResume();
        // Reports this screen to MainApplication as resumed and currently visible.
        MainApplication.activityResumed();
        MainApplication.setCurrentlyVisible(getLocalClassName(), ResetPasswordActivity.this);
    }

    @Override protected void onPause() {
        MainApplication.activityPaused();
        super.onPause();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops a pending reset so its callbacks do not open dialogs on a destroyed activity.
        if (mSubscriptionPassword != null && !mSubscriptionPassword.isUnsubscribed()) {
            mSubscriptionPassword.unsubscribe();
        }
        progressDialog.dismiss();
    }

    /**
     * Checks run in order: empty input gets the required-field error, a non-empty address that
     * fails Validators.validEmail gets the invalid-email error, and only an address that passes
     * both is sent. Each error is shown on the field, which then takes focus.
     */
    public void validateEmail() {
        String email = "";
        if (editEmail != null) {
            email = editEmail.getText().toString();
        }

        if (email.isEmpty() && editEmail != null) {
            editEmail.setError(getString(R.string.msg_error_field_required));
            editEmail.requestFocus();
        } else if (!Validators.validEmail(email) && editEmail != null) {
            editEmail.setError(getString(R.string.msg_error_invalid_email));
            editEmail.requestFocus();
        } else {
            forgetPassword(email);
        }
    }

    public void forgetPassword(String email) {
        // The loading dialog appears before the request, and each callback dismisses it before
        // showing its own dialog.
        progressDialog.show();
        Observable<ForgetPasswordResponse> observable = getsApi.forgetPassword(email);
        // A second submit cancels the earlier request, so only the latest result opens a dialog.
        if (mSubscriptionPassword != null && !mSubscriptionPassword.isUnsubscribed()) {
            mSubscriptionPassword.unsubscribe();
        }
        mSubscriptionPassword = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ForgetPasswordResponse>() {
                    // Nothing happens on completion; onNext or onError has already shown the
                    // dialog.
                    @Override public void onCompleted() {

                    }

                    // Any failure shows the generic error text, and OK closes the screen without
                    // setting a result, so the caller gets RESULT_CANCELED.
                    @Override public void onError(Throwable e) {
                        progressDialog.dismiss();
                        Log.e(TAG + " forgetPassword ", "error: " + e.getMessage());
                        CustomAlertDialog.openNeutralDialogWithListener(ResetPasswordActivity.this,
                                ResetPasswordActivity.this.getString(R.string.msg_error_unknown),
                                ResetPasswordActivity.this.getString(R.string.label_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ResetPasswordActivity.this.finish();
                                    }
                                });
                    }

                    // OK returns RESULT_OK with this activity's own launching intent as the data,
                    // then closes the screen.
                    @Override public void onNext(ForgetPasswordResponse result) {
                        progressDialog.dismiss();
                        CustomAlertDialog.openNeutralDialogWithListener(ResetPasswordActivity.this,
                                ResetPasswordActivity.this.getString(R.string.msg_reset_password),
                                ResetPasswordActivity.this.getString(R.string.label_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent returnIntent = ResetPasswordActivity.this.getIntent();
                                        ResetPasswordActivity.this.setResult(Activity.RESULT_OK, returnIntent);
                                        ResetPasswordActivity.this.finish();
                                    }
                                });
                    }
                });
    }
}
