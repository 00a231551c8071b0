/*
 * Static UI helpers used by activities and the show list. They load bounded drawables, hand out
 * view ids, hide the keyboard, pick the orientation policy, read the screen orientation, style a
 * show row by membership, and test whether a show lies near the user's last stored location.
 */
package com.norvevik.waveit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.norvevik.waveit.R;
import com.norvevik.waveit.activities.ShowListActivity;
import com.norvevik.waveit.models.Show;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class UIUtils {


    public static Drawable getDrawable(Activity context, int resourceId) {
        Drawable avatar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            avatar = context.getResources().getDrawable(resourceId, null);
        else avatar = context.getResources().getDrawable(resourceId);
        if (avatar != null) {

            int height = avatar.getIntrinsicHeight();
            int width = avatar.getIntrinsicWidth();

            // Bounds match the intrinsic size so the drawable can be drawn directly, for example
            // as a compound drawable.
            avatar.setBounds(0, 0, width, height);
        }
        return avatar;
    }


    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        // Compare-and-set retry loop: when another thread changes the counter between the read and
        // the set, the loop reads again. The value before the increment is returned, so the first
        // call returns 1.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // Keep generated IDs within 24 bits.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static void hideSoftKeyboard(AppCompatActivity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
    }


    /**
     * Also sets the activity's requested orientation: portrait-only resources lock portrait and
     * report single pane; otherwise rotation is left free and the method reports two panes.
     */
    public static boolean isTwoPane(Activity activity) {
        if (activity.getResources().getBoolean(R.bool.portrait_only)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return false;
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return true;
        }
    }

   public static int getCurrentOrientation(Activity activity) {
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A square display, with equal width and height, counts as landscape.
        if (size.x < size.y) {
            return Configuration.ORIENTATION_PORTRAIT;
        }else{
            return Configuration.ORIENTATION_LANDSCAPE;
        }

    }


     public static void updateShowItemStatus (ShowListActivity.ShowViewAdapter.ViewHolderShow viewHolderShow, ArrayList<Integer>  activeShows, Context context){


         // Every background is hidden first because view holders are recycled. Exactly one
         // background is then shown: mine, leave or join.
         viewHolderShow.backgroundJoin.setVisibility(View.GONE);
         viewHolderShow.backgroundLeave.setVisibility(View.GONE);
         viewHolderShow.backgroundMine.setVisibility(View.GONE);


         viewHolderShow. mStarted.setVisibility(View.GONE);
         viewHolderShow.mView.setSelected(false);
         viewHolderShow.mView.setActivated(true);

         if (viewHolderShow.mItem.isMyShow()) {
             viewHolderShow.backgroundMine.setVisibility(View.VISIBLE);
             viewHolderShow.mName.setTextColor(context.getResources().getColor(R.color.showItemLeaveText));
             viewHolderShow.mMembers.setTextColor(context.getResources().getColor(R.color.showItemLeaveText));
             // The user's own show is the only case that clears the activated state. A joined show
             // is marked selected.
             viewHolderShow.mView.setActivated(false);
         } else {
             // A null list of active shows styles the row the same as a show the user has not
             // joined.
             if (activeShows!=null){
                 if (activeShows.contains(viewHolderShow.mItem.getId())) {
                     viewHolderShow.backgroundLeave.setVisibility(View.VISIBLE);
                     viewHolderShow.mView.setSelected(true);
                     viewHolderShow.mName.setTextColor(context.getResources().getColor(R.color.showItemLeaveText));
                     viewHolderShow.mMembers.setTextColor(context.getResources().getColor(R.color.showItemLeaveText));
                 } else {
                     viewHolderShow.backgroundJoin.setVisibility(View.VISIBLE);
                     viewHolderShow.mName.setTextColor(context.getResources().getColor(R.color.showItemText));
                     viewHolderShow.mMembers.setTextColor(context.getResources().getColor(R.color.showItemText));
                 }
             }else{
                 viewHolderShow.backgroundJoin.setVisibility(View.VISIBLE);
                 viewHolderShow.mName.setTextColor(context.getResources().getColor(R.color.showItemText));
                 viewHolderShow.mMembers.setTextColor(context.getResources().getColor(R.color.showItemText));
             }

         }
     }

    public static boolean shouldShow(Show mItem, Context context) {
        UserRepository userRepository = new UserRepository(context);
        Location startPoint = new Location("Show location");
        // Any exception while reading the coordinates, such as a null mItem, makes the show
        // hidden.
        try {
            startPoint.setLatitude(mItem.getLatitude());
            startPoint.setLongitude(mItem.getLongitude());
        }catch(Exception e){
            return  false;
        }
        // Measured in meters against the stored last location, which reads as 0,0 until a location
        // has been stored.
        double distance = startPoint.distanceTo(userRepository.getLastKnownLocation());

        // Shows within 500 m, inclusive, are shown.
        if (distance <= 500) {
            return  true;
        }
        return false;
    }
}
