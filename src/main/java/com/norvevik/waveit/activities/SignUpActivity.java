/*
 * Collects an email, a password and its confirmation, checks them with Validators, and only when
 * every check passes sends a sign-up request through the application's AuthenticationApi. The
 * request runs on the io scheduler and its result comes back on the main thread, where the loading
 * dialog is dismissed and a neutral dialog reports success or failure. Pressing OK on the success
 * dialog returns RESULT_OK to the caller, while pressing OK on the failure dialog simply closes
 * the screen. onResume and onPause report this activity to MainApplication, and onDestroy cancels
 * any request still pending.
 */
package com.norvevik.waveit.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.norvevik.waveit.R;
import com.norvevik.waveit.api.AuthenticationApi;
import com.norvevik.waveit.api.request.SignUpRequest;
import com.norvevik.waveit.api.response.SignUpResponse;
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

/**
 * Sign up activity
 */
public class SignUpActivity extends AppCompatActivity {
    private UserRepository userRepository;
    private AuthenticationApi authenticationApi;
    private TextView editEmail;
    private TextView editPassword;
    private TextView editConfirmPassword;
    private CallbackManager callbackManager;
    TwitterAuthClient mTwitterAuthClient = new TwitterAuthClient();
    /**
     * Holds the request currently in flight. signUp replaces it, and onDestroy cancels it.
     */
    private Subscription mSubscriptionsignUp;
    /**
     * Created once in onCreate. signUp shows it, and both callbacks and onDestroy dismiss it.
     */
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        authenticationApi = ((MainApplication) getApplication()).getAuthenticationApi();
        userRepository = new UserRepository(this);
        // The dialog is built before any click can reach signUp, so signUp and onDestroy can use
        // it without a null check.
        progressDialog = CustomAlertDialog.createLoadingDialog(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        ImageView imageArrowBack = (ImageView) findViewById(R.id.imageArrowBack);

        editEmail = (TextView) findViewById(R.id.input_email);
        editPassword = (TextView) findViewById(R.id.input_password);
        editConfirmPassword = (TextView) findViewById(R.id.input_confirm_password);
        Button buttonSignUp = (Button) findViewById(R.id.btn_signup);

        setSupportActionBar(toolbar);
        // toolbarTitle is the one title: the action bar shows none of its own.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle.setText(R.string.title_sign_up);

        imageArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateFields();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this activity to MainApplication as resumed and currently visible, under its
        // local class name.
        MainApplication.activityResumed();
        MainApplication.setCurrentlyVisible(getLocalClassName(), this);
    }

    @Override
    protected void onPause() {
        // The pause is reported before super.onPause runs.
        MainApplication.activityPaused();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending sign-up so its callbacks do not open dialogs on a destroyed activity.
        if (mSubscriptionsignUp != null && !mSubscriptionsignUp.isUnsubscribed()) {
            mSubscriptionsignUp.unsubscribe();
        }
        progressDialog.dismiss();
    }

    /**
     * Validates if the fields are correct
     */
    public void validateFields() {
        String email = "";
        String password = "";
        String confirmPassword = "";
        // The email and password checks clear this flag instead of returning, so both fields can
        // show their errors in one pass. Each failing field requests focus in turn, so focus ends
        // on the last field that failed. For example, if both are bad, the password field keeps
        // focus.
        boolean fieldsValid = true;

        if (editEmail != null) {
            email = editEmail.getText().toString();
        }

        if (editPassword != null) {
            password = editPassword.getText().toString();
        }

        if (editConfirmPassword != null) {
            confirmPassword = editConfirmPassword.getText().toString();
        }

        // An empty email gets the required-field message. A non-empty email that validEmail
        // rejects gets the invalid-email message.
        if (email.isEmpty() && editEmail != null) {
            editEmail.setError(getString(R.string.msg_error_field_required));
            editEmail.requestFocus();
            fieldsValid = false;
        } else if (!Validators.validEmail(email)) {
            if (editEmail != null) {
                editEmail.setError(getString(R.string.msg_error_invalid_email));
                editEmail.requestFocus();
                fieldsValid = false;
            }
        }

        if (password.isEmpty() && editPassword != null) {
            editPassword.setError(getString(R.string.msg_error_field_required));
            editPassword.requestFocus();
            fieldsValid = false;
        } else if (!Validators.validPassword(password)) {
            if (editPassword != null) {
                editPassword.setError(getString(R.string.msg_error_invalid_password));
                editPassword.requestFocus();
                fieldsValid = false;
            }
        }

        // The confirmation checks return at once, so signUp is never reached while the
        // confirmation is empty or does not match, whatever fieldsValid says.
        if (confirmPassword.isEmpty() && editConfirmPassword != null) {
            editConfirmPassword.setError(getString(R.string.msg_error_field_required));
            editConfirmPassword.requestFocus();
            return;
        }

        // This runs only for a non-empty confirmation. passConfirm decides whether it matches the
        // password.
        if (!Validators.passConfirm(password, confirmPassword) && editConfirmPassword != null) {
            editConfirmPassword.setError(getString(R.string.msg_error_invalid_confirm_password));
            editConfirmPassword.requestFocus();
            return;
        }

        // Reached only when both confirmation checks passed. The flag is still false here if the
        // email or the password failed.
        if (fieldsValid) {
            signUp();
        }

    }

    /**
     * Pass the data to create a new user
     */
    public void signUp() {

        // Shown before the request starts, so the user sees progress until onError or onNext
        // dismisses it.
        progressDialog.show();

        // The email and password are read again from the views, so the request carries the text as
        // it stands when signUp runs.
        Observable<SignUpResponse> observableSignUp = authenticationApi.signUp(SignUpRequest.create(editEmail.getText().toString(), editPassword.getText().toString()));

        // Cancels an earlier request that is still pending, so only the newest request's callbacks
        // can open a dialog.
        if (mSubscriptionsignUp != null && !mSubscriptionsignUp.isUnsubscribed()) {
            mSubscriptionsignUp.unsubscribe();
        }

        // The network work runs on the io scheduler, and the results are observed on the main
        // thread because the callbacks touch dialogs and views.
        mSubscriptionsignUp = observableSignUp
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<SignUpResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        CustomAlertDialog.openNeutralDialogWithListener(SignUpActivity.this, getString(R.string.msg_error_unknown), getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // On error, OK closes the screen without setting a result, so a
                                // retry means opening sign-up again.
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onNext(SignUpResponse signUpResponse) {
                        progressDialog.dismiss();
                        CustomAlertDialog.openNeutralDialogWithListener(SignUpActivity.this, getString(R.string.msg_user_register_successfully), getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = getIntent();
                                // The launching intent is returned as the result data.
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                });

    }
}
