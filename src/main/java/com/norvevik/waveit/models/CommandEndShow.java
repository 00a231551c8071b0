/*
 * Ends a show on whichever display target is passed, trying the show screen, the preview, the
 * editor fragment and the detail screen in that order. Every branch first logs the show-completed
 * analytics event. The show screen then resets its views, vibrates once, shows a closing message
 * and restarts its tasks, while the other targets only stop their tasks or close.
 */
package com.norvevik.waveit.models;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.norvevik.waveit.R;
import com.norvevik.waveit.activities.DetailShowActivity;
import com.norvevik.waveit.activities.ShowDisplayActivity;
import com.norvevik.waveit.activities.ShowPreviewActivity;
import com.norvevik.waveit.fragments.CreateShowFragment;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.Constants;

public class CommandEndShow extends Command implements CommandInterface {
    /**
     * Copies id, type, colors, duration and dates from the parsed command; the sound fields stay
     * unset because execute here plays no sound.
     */
    public CommandEndShow(Command command) {
        this.color1 = command.color1;
        this.color2 = command.color2;
        this.duration = command.duration;
        this.type = command.type;
        this.commandId = command.commandId;
        this.startDate = command.startDate;
        this.endDate = command.endDate;
    }

    @Override
    public void execute(ShowDisplayActivity activity, ShowPreviewActivity previewActivity, int id, CreateShowFragment fragment, DetailShowActivity detailActivity, View relativeColor, View relativeFade) {
        if(activity != null){
            // The cast assumes the app's Application class is MainApplication; otherwise it throws
            // ClassCastException.
            MainApplication application = (MainApplication) activity.getApplication();
            application.logAnalyticsEvent(Constants.ANALYTICS_SHOW_COMPLETED);

            activity.relativeFade.setVisibility(View.GONE);
            activity.turnOffFlash();
            activity.relativeProgress.setVisibility(View.GONE);

            // vibrato guards the 600 ms vibration, so repeated end commands on the same activity
            // vibrate only once.
            if(!activity.vibrato) {
                activity.vibrato = true;
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(600);
            }

            activity.relativeColor.setVisibility(View.GONE);
            activity.relativeStop.setVisibility(View.GONE);
            activity.relativeDefault.setVisibility(View.VISIBLE);

            activity.clearDisplayScreen(activity.getString(R.string.msg_see_you_next), activity.getString(R.string.msg_show_finished));
            // stopTasks runs before initTasks, so the screen's running tasks are torn down before
            // fresh ones are set up.
            activity.stopTasks();
            Log.w("SHOW_STOP", "execute endCommand");
            activity.initTasks();
        }else if(previewActivity != null){
            MainApplication application = (MainApplication) previewActivity.getApplication();
            application.logAnalyticsEvent(Constants.ANALYTICS_SHOW_COMPLETED);

            // isEnd is raised before finish(), so the preview is already marked as ended when it
            // closes.
            previewActivity.isEnd = true;
            previewActivity.finish();

        }else if(fragment != null){
            // Unlike in CommandColor, this branch does not require id != -1.
            MainApplication application = (MainApplication) fragment.getActivity().getApplication();
            application.logAnalyticsEvent(Constants.ANALYTICS_SHOW_COMPLETED);
            fragment.stopTasks();
        }else if(detailActivity != null){
            MainApplication application = (MainApplication) detailActivity.getApplication();
            application.logAnalyticsEvent(Constants.ANALYTICS_SHOW_COMPLETED);
            detailActivity.stopTasks();
        }
        // Set even when no target matched.
        execute = true;
    }
}
