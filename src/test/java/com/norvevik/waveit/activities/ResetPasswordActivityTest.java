/*
 * Drives the reset-password screen end to end. `submit` builds a fresh activity, types an address
 * and taps submit. The tests then read either the email field's inline error or, through
 * `awaitDialog`, the alert that comes back once the server has answered. Tapping that alert's
 * neutral button and idling the main looper finishes the screen. Its result code tells a known
 * address (`RESULT_OK`) from an unknown one (`RESULT_CANCELED`).
 */
package com.norvevik.waveit.activities;

import static com.norvevik.waveit.activities.SignUpActivityTest.message;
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

public class ResetPasswordActivityTest extends WaveItTestCase {

    @Test
    public void aKnownEmailGetsTheResetDialogAndReturnsOk() throws Exception {
        // The `nanoTime` suffix gives each run an address that no earlier run registered, so a
        // leftover account on the server cannot make the "unknown" case pass as known, or the
        // other way round.
        String email = "known" + System.nanoTime() + "@example.com";
        // An account made beforehand, as another phone would have made it.
        Director.call("POST", "user/", "{\"email\":\"" + email + "\",\"password\":\"secret123\"}");
        ResetPasswordActivity activity = submit(email);
        AlertDialog dialog = awaitDialog();
        // `message` is shared with `SignUpActivityTest` and reads the alert's message text.
        assertEquals(activity.getString(R.string.msg_reset_password), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling runs whatever the click posted to the main looper, so `isFinishing` and the
        // result code are read only after that work has run.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void badEmailsShowTheirErrorsAndAnUnknownOneTheUnknownErrorDialog() throws Exception {
        // An empty field has to fail with the required-field error.
        ResetPasswordActivity activity = submit("");
        assertEquals(activity.getString(R.string.msg_error_field_required), error(activity));
        // Text without an @ has to fail with the invalid-email error instead.
        activity = submit("nobody-at-example.com");
        assertEquals(activity.getString(R.string.msg_error_invalid_email), error(activity));
        // Neither rejected address brought up any dialog; the errors stay on the field.
        assertNull(ShadowDialog.getLatestDialog());

        activity = submit("unknown" + System.nanoTime() + "@example.com");
        // A well-formed unknown address passes the field check, so its failure shows only as the
        // dialog awaited next.
        assertNull(error(activity));
        AlertDialog dialog = awaitDialog();
        assertEquals(activity.getString(R.string.msg_error_unknown), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * `setup` runs the create, start and resume steps. Each call builds a new activity, so the
     * three submits in the second test never see the previous screen's text or error.
     */
    private static ResetPasswordActivity submit(String email) {
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.input_email)).setText(email);
        activity.findViewById(R.id.btn_submit).performClick();
        return activity;
    }

    private static String error(Activity activity) {
        CharSequence error = ((TextView) activity.findViewById(R.id.input_email)).getError();
        // `getError` gives null when no error is set. That null is kept so `assertNull` works,
        // while a set error becomes a String so it compares equal to `getString`.
        return error == null ? null : error.toString();
    }

    private static AlertDialog awaitDialog() throws Exception {
        // Both parts are needed: the latest dialog has to be an `AlertDialog` before the cast
        // below, and its message has to be present before callers compare it.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message((AlertDialog) ShadowDialog.getLatestDialog()) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void leavingWhileTheResetIsSentOpensNoDialogAfterwards() throws Exception {
        ActivityController<ResetPasswordActivity> controller = Robolectric.buildActivity(ResetPasswordActivity.class).setup();
        ResetPasswordActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.input_email)).setText("gone" + System.nanoTime() + "@example.com");
        activity.findViewById(R.id.btn_submit).performClick();
        // The screen is destroyed right after the tap, while the reset request may still be
        // running.
        controller.pause().stop().destroy();
        // Real time passes so the request can get its answer off the main thread. The idle below
        // then runs anything that answer posted back.
        Thread.sleep(2000);
        shadowOf(activity.getMainLooper()).idle();
        // This holds only if nothing posted after the destroy put up a dialog with a message.
        assertNull(message((AlertDialog) ShadowDialog.getLatestDialog()));
    }
}
