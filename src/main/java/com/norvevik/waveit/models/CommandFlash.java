/*
 * Turns a generic Command into a flash step and plays it on whichever screen is passed in. The
 * full-screen show display drives the camera torch and blacks out its overlays, and the preview
 * whitens its two views. The show editor fragment or the detail screen paint the pressed grid cell
 * instead. The constructor copies the command's fields, and execute picks the first non-null
 * target in that fixed order. It then plays the command's sound if it has one and sets the
 * inherited execute flag; cancel stops that sound through the same SoundEffects singleton.
 */
package com.norvevik.waveit.models;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.norvevik.waveit.R;
import com.norvevik.waveit.activities.DetailShowActivity;
import com.norvevik.waveit.activities.ShowDisplayActivity;
import com.norvevik.waveit.activities.ShowPreviewActivity;
import com.norvevik.waveit.fragments.CreateShowFragment;

public class CommandFlash extends Command  implements CommandInterface{

    /**
     * Refreshed on every execute on the display screen; it gates only the torch calls, not the
     * screen changes.
     */
    private boolean hasFlash;

    public CommandFlash(Command command){
        color1= command.color1;
        color2= command.color2;
        duration= command.duration;
        type= command.type;
        sound= command.sound;
        commandId= command.commandId;
        startDate= command.startDate;
        endDate= command.endDate;
        isOn= command.isOn;


    }


      /**
       * One target is used per call, so callers pass null for the others, and -1 for
       * cellJustPressed when no grid cell applies; the fragment and detail branches are skipped
       * when the cell is -1.
       */
      @Override
    public void execute(ShowDisplayActivity activity,ShowPreviewActivity activityPreview,int cellJustPressed, CreateShowFragment fragm,DetailShowActivity activityDetail,View viewColor,View viewFade){



        if(activity!=null) {
            hasFlash = activity.getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);



            if (hasFlash) {
                if(isOn) {
                    activity.turnOnFlash();
                }else{
                    activity.turnOffFlash();
                }
            }

            // These overlay steps run even when the device reports no flash, so the screen still
            // shows the step.
            activity.relativeFade.setVisibility(View.VISIBLE);
            activity.relativeStop.setVisibility(View.VISIBLE);
            activity.relativeFade.setBackgroundColor(Color.parseColor("#ff000000"));


            activity.relativeColor.setBackgroundColor(Color.parseColor("#ff000000"));
            Log.w("FLASH_COMMAND","activity");
        }else {

            if(activityPreview!= null){
                // Both views must be non-null here, since only the preview activity is checked.
                viewColor.setBackgroundColor(Color.parseColor("#ffffffff"));

                viewFade.setBackgroundColor(Color.parseColor("#ffffffff"));
                viewFade.setVisibility(View.GONE);

                Log.w("FLASH_COMMAND","preview");

            }else if(fragm!=null && cellJustPressed!=-1){

                // Cells fall back to the grid background colour and turn white only while isOn is
                // true.
                int color = fragm.getResources().getColor(R.color.backgroundCells);
                if (isOn) {
                    color = Color.WHITE;
                }

                // each cell is made of three consecutive views
                fragm.cellViews.get((cellJustPressed) * 3).setBackgroundColor(color);
                // For cell 4 this paints views 12, 13 and 14 in both cellViews and
                // cellSecondViews.
                fragm.cellViews.get((cellJustPressed) * 3 + 1).setBackgroundColor(color);
                fragm.cellViews.get((cellJustPressed) * 3 + 2).setBackgroundColor(color);

                fragm.cellSecondViews.get((cellJustPressed) * 3).setBackgroundColor(color);
                fragm.cellSecondViews.get((cellJustPressed) * 3 + 1).setBackgroundColor(color);
                fragm.cellSecondViews.get((cellJustPressed) * 3 + 2).setBackgroundColor(color);

                Log.w("FLASH_COMMAND","fragment");


            }else if(activityDetail!=null && cellJustPressed!=-1){

                int color = activityDetail.getResources().getColor(R.color.backgroundCells);
                if (isOn) {
                    color = Color.WHITE;
                }


                activityDetail.cellViews.get((cellJustPressed) * 3).setBackgroundColor(color);
                activityDetail.cellViews.get((cellJustPressed) * 3 + 1).setBackgroundColor(color);
                activityDetail.cellViews.get((cellJustPressed) * 3 + 2).setBackgroundColor(color);

                activityDetail.cellSecondViews.get((cellJustPressed) * 3).setBackgroundColor(color);
                activityDetail.cellSecondViews.get((cellJustPressed) * 3 + 1).setBackgroundColor(color);
                activityDetail.cellSecondViews.get((cellJustPressed) * 3 + 2).setBackgroundColor(color);

                Log.w("FLASH_COMMAND","detailActivity");
            }
        }




            // Runs after whichever branch was taken, including when no target matched; a null or
            // empty sound name skips playback.
            if(sound!= null && !sound.isEmpty() )SoundEffects.getInstance().playSound(getSound(), getSoundStartSec());


        execute=true;
    }

    public void cancel() {

        SoundEffects.getInstance().stopSound();

    }



}
