/*
 * Exercises SignUpActivity through its three text fields and its sign-up button. fill builds a
 * fresh activity, types the values and clicks the button. error reads a field's error text, and
 * message reads an AlertDialog's message, giving null when that is absent or empty. The success
 * test waits for a dialog with a message, asks Director.call whether the address now has a result,
 * then closes the dialog. Another test destroys the activity while the request is out and checks
 * that no message dialog follows.
 */
package com.norvevik.waveit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.norvevik.waveit.Director;
import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SignUpActivityTest extends WaveItTestCase {

    @Test
    public void goodInputCreatesTheAccountAndTheSuccessDialogReturnsOk() throws Exception {
        // The nanoTime part makes the address new on every run.
        String email = "new" + System.nanoTime() + "@example.com";
        SignUpActivity activity = fill(email, "secret123", "secret123");
        // Waiting on the message as well as the dialog type means the test goes on only when an
        // AlertDialog with message text is the latest dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message((AlertDialog) ShadowDialog.getLatestDialog()) != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_user_register_successfully), message(dialog));
        assertTrue(Director.call("GET", "password/?email=" + email, null).has("result"));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling runs whatever the button click queued on the main looper before the finish and
        // the result code are read.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void eachFieldFaultShowsItsErrorAndSendsNothing() {
        // With all three fields empty, each gets the required-field error.
        SignUpActivity activity = fill("", "", "");
        assertEquals(activity.getString(R.string.msg_error_field_required), error(activity, R.id.input_email));
        assertEquals(activity.getString(R.string.msg_error_field_required), error(activity, R.id.input_password));
        assertEquals(activity.getString(R.string.msg_error_field_required), error(activity, R.id.input_confirm_password));

        // The password "short12" has 7 characters and is rejected as invalid. The matching
        // confirmation gets no error of its own even though the password is invalid.
        activity = fill("not-an-email", "short12", "short12");
        assertEquals(activity.getString(R.string.msg_error_invalid_email), error(activity, R.id.input_email));
        assertEquals(activity.getString(R.string.msg_error_invalid_password), error(activity, R.id.input_password));
        assertNull(error(activity, R.id.input_confirm_password));

        // A valid address and password with a confirmation that differs only in its last digit
        // leave just the confirmation in error.
        activity = fill("someone@example.com", "secret123", "secret124");
        assertNull(error(activity, R.id.input_email));
        assertNull(error(activity, R.id.input_password));
        assertEquals(activity.getString(R.string.msg_error_invalid_confirm_password),
                error(activity, R.id.input_confirm_password));
        // signUp() shows its loading dialog before it sends anything.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Each call builds a new activity, so errors set by an earlier fill never carry into the next
     * check.
     */
    private static SignUpActivity fill(String email, String password, String confirmation) {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.input_email)).setText(email);
        ((TextView) activity.findViewById(R.id.input_password)).setText(password);
        ((TextView) activity.findViewById(R.id.input_confirm_password)).setText(confirmation);
        activity.findViewById(R.id.btn_signup).performClick();
        return activity;
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // The error is turned into a String so that it compares equal to getString results. null
        // means no error was set.
        return error == null ? null : error.toString();
    }

    static String message(AlertDialog dialog) {
        TextView view = (TextView) dialog.findViewById(android.R.id.message);
        // A missing message view and empty text both give null, so callers treat them the same.
        return view == null || view.getText().length() == 0 ? null : view.getText().toString();
    }

    @Test
    public void leavingWhileTheSignUpIsSentOpensNoDialogAfterwards() throws Exception {
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.input_email)).setText("gone" + System.nanoTime() + "@example.com");
        ((TextView) activity.findViewById(R.id.input_password)).setText("secret123");
        ((TextView) activity.findViewById(R.id.input_confirm_password)).setText("secret123");
        activity.findViewById(R.id.btn_signup).performClick();
        // The activity is destroyed straight after the click, while the sign-up request is still
        // out.
        controller.pause().stop().destroy();
        // The real sleep gives the request time to answer. idle then runs anything it posted to
        // the main looper.
        Thread.sleep(2000);
        shadowOf(activity.getMainLooper()).idle();
        // This holds only when the latest dialog is an AlertDialog without message text, so no
        // success or error message was shown after the destroy.
        assertNull(message((AlertDialog) ShadowDialog.getLatestDialog()));
    }
}
