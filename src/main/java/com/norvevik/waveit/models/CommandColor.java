/*
 * Runs a color-fade command on whichever display target the caller passes: the live show screen,
 * the preview screen, the show-editor fragment's grid, or the detail screen's grid. In each case a
 * base view gets color1, and an overlay view gets color2 plus a fade_in animation lasting the
 * command's duration in milliseconds. After the visual step, an optional sound starts at its
 * offset and the inherited execute flag is set. cancel stops sound through the same SoundEffects
 * singleton.
 */
package com.norvevik.waveit.models;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.norvevik.waveit.R;
import com.norvevik.waveit.activities.DetailShowActivity;
import com.norvevik.waveit.activities.ShowDisplayActivity;
import com.norvevik.waveit.activities.ShowPreviewActivity;
import com.norvevik.waveit.fragments.CreateShowFragment;

public class CommandColor extends Command implements CommandInterface{
    /**
     * Copy constructor that turns a parsed Command into this subtype; isOn and effect are left at
     * their defaults.
     */
    public CommandColor(Command command) {
        this.color1 = command.color1;
        this.color2 = command.color2;
        this.duration = command.duration;
        this.type = command.type;
        this.sound = command.sound;
        this.soundStartSec = command.soundStartSec;
        this.commandId = command.commandId;
        this.startDate = command.startDate;
        this.endDate = command.endDate;
    }

    @Override
    public void execute(ShowDisplayActivity activity, ShowPreviewActivity previewActivity, int id, CreateShowFragment fragment, DetailShowActivity detailActivity, View relativeColor, View relativeFade) {
        int color1;
        int color2;
        Animation animation;
        // Targets are tried in order and only the first non-null one is drawn, so passing several
        // activities still updates just one screen.
        if(activity != null){
            activity.turnOffFlash();
            activity.relativeStop.setVisibility(View.VISIBLE);

            activity.relativeColor.setBackgroundColor(Color.parseColor(getColor1()));
            activity.relativeColor.setVisibility(View.VISIBLE);

            activity.relativeFade.setBackgroundColor(Color.parseColor(getColor2()));
            activity.relativeFade.setVisibility(View.VISIBLE);

            animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
            animation.setDuration(getDuration());
            activity.relativeFade.startAnimation(animation);
            Log.w("FADE_COMMAND", "activity");
        }else if(previewActivity != null){

            // The preview draws into the views passed in rather than into the activity's own
            // fields, so relativeColor and relativeFade must be non-null here.
            relativeFade.setVisibility(View.VISIBLE);
            relativeColor.setBackgroundColor(Color.parseColor(getColor1()));
            relativeFade.setBackgroundColor(Color.parseColor(getColor2()));

            animation = AnimationUtils.loadAnimation(previewActivity, R.anim.fade_in);
            animation.setDuration(getDuration());
            relativeFade.startAnimation(animation);
            Log.w("FADE_COMMAND", "previewActivity");
        }else if(fragment != null && id != -1){

            // With a fragment but an id of -1 this branch is skipped, and control reaches the
            // detailActivity test.
            animation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.fade_in);
            animation.setDuration(getDuration());
            // Black cells are drawn with the grid's background color
            if(getColor1().equals("#000000")){
                color1 = fragment.getResources().getColor(R.color.backgroundCells);
            }else {
                // Any other value goes through Color.parseColor, which throws
                // IllegalArgumentException on malformed hex.
                color1 = Color.parseColor(getColor1());
            }

            if(getColor2().equals("#000000")){
                color2 = fragment.getResources().getColor(R.color.backgroundCells);
            }else {
                color2 = Color.parseColor(getColor2());
            }
            // Each grid id owns three consecutive cells; id 2 maps to indices 6, 7 and 8 in both
            // cellViews and cellSecondViews.
            fragment.cellViews.get(id*3).setBackgroundColor(color1);
            fragment.cellViews.get((id*3)+1).setBackgroundColor(color1);
            fragment.cellViews.get((id*3)+2).setBackgroundColor(color1);
            fragment.cellSecondViews.get(id*3).setBackgroundColor(color2);
            // One Animation instance drives all three overlay cells, so they fade in together over
            // getDuration() milliseconds.
            fragment.cellSecondViews.get(id*3).startAnimation(animation);
            fragment.cellSecondViews.get((id*3)+1).setBackgroundColor(color2);
            fragment.cellSecondViews.get((id*3)+1).startAnimation(animation);
            fragment.cellSecondViews.get((id*3)+2).setBackgroundColor(color2);
            fragment.cellSecondViews.get((id*3)+2).startAnimation(animation);

            Log.w("FADE_COMMAND", "fragment");
        }else if(detailActivity != null){
            // A detail target with an id of -1 draws nothing but still falls through to the sound
            // step below.
            if(id != -1) {
                animation = AnimationUtils.loadAnimation(detailActivity, R.anim.fade_in);
                animation.setDuration(getDuration());
                Resources resources = detailActivity.getResources();
                // Same swap of black for backgroundCells as the fragment branch, resolved through
                // the detail activity's resources.
                if(getColor1().equals("#000000")){
                    color1 = resources.getColor(R.color.backgroundCells);
                }else {
                    color1 = Color.parseColor(getColor1());
                }

                if(getColor2().equals("#000000")){
                    color2 = resources.getColor(R.color.backgroundCells);
                }else {
                    color2 = Color.parseColor(getColor2());
                }
                detailActivity.cellViews.get(id*3).setBackgroundColor(color1);
                detailActivity.cellViews.get((id*3)+1).setBackgroundColor(color1);
                detailActivity.cellViews.get((id*3)+2).setBackgroundColor(color1);
                detailActivity.cellSecondViews.get(id*3).setBackgroundColor(color2);
                detailActivity.cellSecondViews.get(id*3).startAnimation(animation);
                detailActivity.cellSecondViews.get((id*3)+1).setBackgroundColor(color2);
                detailActivity.cellSecondViews.get((id*3)+1).startAnimation(animation);
                detailActivity.cellSecondViews.get((id*3)+2).setBackgroundColor(color2);
                detailActivity.cellSecondViews.get((id*3)+2).startAnimation(animation);

                Log.w("FADE_COMMAND", "detailActivity");
            }
        }

        // Sound runs for any target, even when no branch drew; a null or empty name skips
        // playback.
        if(sound != null) {
            if (!sound.isEmpty()) {
                // getSoundStartSec() passes the offset in milliseconds, so 1.5 s becomes 1500.
                SoundEffects.getInstance().playSound(getSound(), getSoundStartSec());
            }
        }
        // Marks the command as run whichever branch, if any, was taken.
        execute = true;
    }

    public void cancel(){
        SoundEffects.getInstance().stopSound();
    }
}
