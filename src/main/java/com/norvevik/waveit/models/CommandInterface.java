/*
 * Declares the single execute call that every command type implements; the caller passes one
 * non-null screen target plus the pressed cell index and the preview's colour and fade views.
 */
package com.norvevik.waveit.models;

import android.view.View;

import com.norvevik.waveit.activities.DetailShowActivity;
import com.norvevik.waveit.activities.ShowDisplayActivity;
import com.norvevik.waveit.activities.ShowPreviewActivity;
import com.norvevik.waveit.fragments.CreateShowFragment;

public interface CommandInterface {
    public void execute(ShowDisplayActivity activity,ShowPreviewActivity activityPreview,int
            cellJustPressed, CreateShowFragment fragm, DetailShowActivity detailActivity,View
            colorViewP, View fadeViewP);
}
