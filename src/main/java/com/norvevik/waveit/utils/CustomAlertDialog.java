/*
 * Builds and shows the app's modal dialogs on a given Activity. These are plain message dialogs
 * with one or two buttons, fixed notices for connection, location and unknown errors, loading
 * spinners, and dialogs built from the alert_dialog layout with asset fonts. Most of them cannot
 * be closed by the back key or an outside tap, so a button is the only way out. Every method that
 * shows a dialog itself skips it while the activity is finishing, while createLoadingDialog and
 * getDialogNotInternet return the dialog for the caller to show and dismiss. The no-internet flow
 * chains dialogs: Cancel leads to openFinalDialogNotInternet, whose OK finishes the activity.
 */
package com.norvevik.waveit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvevik.waveit.R;
import com.norvevik.waveit.models.Show;

public class CustomAlertDialog
{
    /**
     * The class only holds static helpers and is never instantiated.
     */
    private CustomAlertDialog(){}

    public static void openNeutralDialog(final Activity context, String message, String neutralButton)
    {

        // The single button only dismisses the dialog and no result reaches the caller, so use
        // openNeutralDialogWithListener when the click must trigger something.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage(message)
                .setNeutralButton(neutralButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // With the back key and outside taps both disabled, the neutral button is the only way to
        // close the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // Showing a dialog on an activity that is already finishing can fail for lack of a valid
        // window, so the dialog is shown only while the activity is still running.
        if(!context.isFinishing()){
            alertDialog.show();
        }
    }

    @SuppressWarnings("unused")
    public static void openNeutralDialogWithListener(final Activity context, String message, String neutralButton, DialogInterface.OnClickListener onClickListener)
    {

        // Same as openNeutralDialog except that the caller's listener runs on the button;
        // openFinalDialogNotInternet uses it to finish the activity.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage(message)
                .setNeutralButton(neutralButton, onClickListener);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        if(!context.isFinishing()){
            alertDialog.show();
        }
    }

    public static void openDialog(final Activity context, String message, int positiveButton, int negativeButton, DialogInterface.OnClickListener dialogClickListenerPositive, DialogInterface.OnClickListener dialogClickListenerNegative)
    {

        // Button labels are string resource ids, not text. A null listener just closes the dialog,
        // because AlertDialog dismisses itself after any button click.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(positiveButton, dialogClickListenerPositive)
                .setNegativeButton(negativeButton, dialogClickListenerNegative);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        if(!context.isFinishing()){
            alertDialog.show();
        }
    }

    public static void openDialogConnectionError(final Activity context){
        // Shows a fixed connection-error message whose OK button only dismisses it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage(R.string.msg_error_connection)
                .setNeutralButton(R.string.label_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        if(!context.isFinishing()){
            alertDialog.show();
        }
    }

    public static AlertDialog createLoadingDialog(Activity context)
    {
        // The view is inflated with no parent; the dialog hosts it once setView attaches it.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_loading,	null);

        // LoadingDialogStyle themes the window. The dialog is returned unshown, so the caller must
        // show it and later dismiss it, as showConnectionAlert does with its loadingDialog
        // argument.
        AlertDialog.Builder loadingAlert = new AlertDialog.Builder(context, R.style.LoadingDialogStyle);
        loadingAlert.setCancelable(false);
        loadingAlert.setView(layout);
        AlertDialog loadingDialog = loadingAlert.create();
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        return loadingDialog;
    }

    public static AlertDialog createLoadingDialog(Activity context, String loadingMessage)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_loading,	null);
        // loadingMessage must be non-null. An empty string leaves progressText as the layout
        // defines it, and any other text is written there and made visible.
        if(!loadingMessage.isEmpty()){
            TextView messageTextView = (TextView)layout.findViewById(R.id.progressText);
            messageTextView.setText(loadingMessage);
            messageTextView.setVisibility(View.VISIBLE);
        }
        AlertDialog.Builder loadingAlert = new AlertDialog.Builder(context, R.style.LoadingDialogStyle);
        loadingAlert.setCancelable(false);
        loadingAlert.setView(layout);
        AlertDialog loadingDialog = loadingAlert.create();
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        return loadingDialog;
    }

    public static void openDialogUnknownError(final Activity context) {
        // Delegates to the single-button customAlert with a fixed title, message and button label.
        customAlert(context, R.string.title_error_unknown, R.string.msg_error_unknown, R.string.label_got_it);
    }

    public static AlertDialog getDialogNotInternet(final Activity context){
        // The dialog is returned without being shown, so the caller decides when it appears.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage(context.getString(R.string.msg_not_internet_connection))
                .setPositiveButton(R.string.action_settings,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                                // The result comes back to this activity's onActivityResult with
                                // REQUEST_SETTINGS_INTERNET.
                                context.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), Constants.REQUEST_SETTINGS_INTERNET);
                            }
                        })
                .setNegativeButton(R.string.label_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                                // Declining settings leads to a final notice whose OK finishes the
                                // activity, so this screen closes instead of staying without a
                                // connection.
                                openFinalDialogNotInternet(context);
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    public static void openFinalDialogNotInternet(final Activity context){
        // The dialog cannot be cancelled otherwise, so this listener, which dismisses it and then
        // finishes the activity, is the only exit.
        openNeutralDialogWithListener(context, context.getString(R.string.msg_not_internet_connection_final), context.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                context.finish();
            }
        });
    }

    public static void showConnectionAlert(Activity context,String reason, AlertDialog loadingDialog,Show show){
        // loadingDialog and show must both be non-null. The spinner is dismissed first so it does
        // not stay up under the error dialog.
        loadingDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.label_error);
        // The message joins label_error, reason, a space, the show's name, a space and
        // msg_error_show_try; for example, reason ": timeout" and name "Gala" give "<label_error>:
        // timeout Gala <msg_error_show_try>".
        builder.setMessage(context.getString(R.string.label_error)+reason+" "+show.getName()+" "+context.getString(R.string.msg_error_show_try));
        builder.setIcon(R.drawable.ic_error_outline_white_18dp);

        // Unlike the other dialogs, this one keeps the builder's default cancelable state, so the
        // back key also closes it, and cancel() closes it the same way a back press would.
        builder.setNeutralButton(R.string.label_ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        if(!context.isFinishing()){
            // builder.show() creates the dialog and shows it in one step.
            builder.show();
        }

    }

    //Shows the location-off dialog; OK finishes the activity
    public static void openDialogLocationOff(final Activity context) {
        // GPSTracker's settings alert opens this dialog from its Cancel button.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage(R.string.msg_location_off)
                .setNeutralButton(R.string.label_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                context.finish();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        if(!context.isFinishing()){
            alertDialog.show();
        }
    }

    /**
     * Holds the click callbacks for customAlert. Both are no-ops, so a subclass overrides only the
     * clicks it needs.
     */
    public static class CustomAlertClicks{
        public void positiveClick(){}
        public void negativeClick(){}
    }

    /**
     * A one-button alert_dialog with a fixed OK label; apart from that label it matches the
     * four-argument customAlert.
     */
    public static void customAlertNeutral(final Activity context, int title, int msg)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertView = inflater.inflate(R.layout.alert_dialog,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setView(alertView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        if(!context.isFinishing()) {
            alertDialog.show();
        }

        // The views are looked up after show(), but the dialog displays this same inflated
        // alertView, so the text and fonts set below still appear.
        TextView titleView = (TextView)alertView.findViewById(R.id.title);
        TextView messageView = (TextView)alertView.findViewById(R.id.message);
        TextView posButton = (TextView)alertView.findViewById(R.id.btnPositive);
        TextView negButton = (TextView)alertView.findViewById(R.id.btnNegative);

        // Assets are read on every call, and a missing font asset throws at runtime.
        Typeface light = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface medium = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueMedium.ttf");

        titleView.setTypeface(light);
        messageView.setTypeface(light);
        posButton.setTypeface(medium);

        negButton.setVisibility(View.GONE);
        // With btnNegative hidden, a width of 0 and weight 2 let the weight decide btnPositive's
        // width, so it can spread into the freed space. These params assume its parent is a
        // LinearLayout.
        posButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f));

        titleView.setText(title);
        messageView.setText(msg);
        posButton.setText(R.string.label_ok);

        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * A two-button alert_dialog. eventHandler must be non-null, because each button dismisses the
     * dialog and then calls it.
     */
    public static void customAlert(final Activity context, int title, int msg, int positiveLabel, int negativeLabel, final CustomAlertClicks eventHandler)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertView = inflater.inflate(R.layout.alert_dialog,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setView(alertView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        if(!context.isFinishing()) {
            alertDialog.show();
        }

        TextView titleView = (TextView)alertView.findViewById(R.id.title);
        TextView messageView = (TextView)alertView.findViewById(R.id.message);
        TextView posButton = (TextView)alertView.findViewById(R.id.btnPositive);
        TextView negButton = (TextView)alertView.findViewById(R.id.btnNegative);

        Typeface light = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface medium = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueMedium.ttf");

        titleView.setTypeface(light);
        messageView.setTypeface(light);
        posButton.setTypeface(medium);
        negButton.setTypeface(medium);

        titleView.setText(title);
        messageView.setText(msg);
        posButton.setText(positiveLabel);
        negButton.setText(negativeLabel);

        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // The dialog is already dismissed when positiveClick runs, so a handler that opens
                // another dialog does not stack it on top of this one.
                eventHandler.positiveClick();
            }
        });

        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                eventHandler.negativeClick();
            }
        });
    }

    /**
     * Matches customAlertNeutral except that the button text comes from positiveLabel;
     * openDialogUnknownError uses it.
     */
    public static void customAlert(final Activity context, int title, int msg, int positiveLabel)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertView = inflater.inflate(R.layout.alert_dialog,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setView(alertView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        if(!context.isFinishing()) {
            alertDialog.show();
        }

        TextView titleView = (TextView)alertView.findViewById(R.id.title);
        TextView messageView = (TextView)alertView.findViewById(R.id.message);
        TextView posButton = (TextView)alertView.findViewById(R.id.btnPositive);
        TextView negButton = (TextView)alertView.findViewById(R.id.btnNegative);

        Typeface light = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface medium = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueMedium.ttf");

        titleView.setTypeface(light);
        messageView.setTypeface(light);
        posButton.setTypeface(medium);

        negButton.setVisibility(View.GONE);
        posButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f));

        titleView.setText(title);
        messageView.setText(msg);
        posButton.setText(positiveLabel);

        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }
}
