/*
 * Lays out sounds as a horizontal strip of blocks in CreateShowActivity, each as wide as its
 * duration plus the margins between its moments. As in the moments strip, the first and last
 * positions are half-display-wide spacers with their content hidden. A sound with an empty name is
 * drawn as a transparent gap with no label or handles. A named sound shows its duration and color,
 * plus left and right drag handles while selected. Tapping the duration label selects the sound in
 * the activity and turns off scrolling in its createShowFragment.
 */
package com.norvevik.waveit.views;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvevik.waveit.R;
import com.norvevik.waveit.activities.CreateShowActivity;
import com.norvevik.waveit.models.Sound;
import com.norvevik.waveit.utils.Constants;

import java.util.List;

public class SoundsAdapter extends RecyclerView.Adapter<SoundsAdapter.ViewHolder> {

    /**
     * At 1, width is simply moment_width per unit of duration.
     */
    private int defaultDutation = 1;
    private final List<Sound> mSoundsList;
    private final CreateShowActivity mContext;
    int newWidth;

    public SoundsAdapter(CreateShowActivity context, List<Sound> sounds) {
        mContext = context;
        mSoundsList = sounds;
        newWidth = mContext.getWindowManager().getDefaultDisplay().getWidth() / 2;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sound, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mSoundsList.get(position);
        holder.duration.setText(holder.mItem.getDuration() + Constants.TIME_UNIT);
        // Because holders are recycled, each branch resets width and visibility so a reused view
        // never keeps the other branch's layout.
        if (position == 0 || position == mSoundsList.size() - 1) {
            holder.mView.getLayoutParams().width = newWidth;
            holder.relative.setVisibility(View.INVISIBLE);
        } else {
            // Adds one moment_margin for each gap between the sound's moments. For example,
            // duration 4 with three moments, moment_width 40 px and moment_margin 4 px gives 160 +
            // 8 = 168 px. Each term is truncated to int separately, and a single moment adds no
            // margin.
            holder.mView.getLayoutParams().width =
                    ((int)(mContext.getResources().getDimension(R.dimen.moment_width) * holder.mItem.getDuration() / defaultDutation))
                            + ((int)(mContext.getResources().getDimension(R.dimen.moment_margin) * (holder.mItem.getMoments().size() - 1)));
            holder.relative.setVisibility(View.VISIBLE);

            // An empty name marks a gap block: the transparent tint keeps its width in the strip
            // while showing nothing.
            if (holder.mItem.getName().isEmpty()) {
                holder.duration.setVisibility(View.INVISIBLE);
                holder.dragLeft.setVisibility(View.GONE);
                holder.dragRight.setVisibility(View.GONE);
                holder.relative.setBackground(mContext.getResources().getDrawable(R.drawable.shape_moment));
                GradientDrawable gradientDrawable = (GradientDrawable) holder.relative.getBackground().mutate();
                gradientDrawable.setColor(Color.TRANSPARENT);
            } else {
                holder.duration.setVisibility(View.VISIBLE);
                // Handles appear only on the selected sound, and their click listeners only write
                // a log line.
                if (holder.mItem.isSelected()) {
                    holder.dragLeft.setVisibility(View.VISIBLE);
                    holder.dragRight.setVisibility(View.VISIBLE);
                    holder.relative.setBackground(mContext.getResources().getDrawable(R.drawable.shape_moment_selected));
                    holder.dragLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.w("LIST_ITEM", "sound dragLeft:");
                        }
                    });
                    holder.dragRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.w("LIST_ITEM", "sound dragRight:");
                        }
                    });
                } else {
                    holder.dragLeft.setVisibility(View.GONE);
                    holder.dragRight.setVisibility(View.GONE);
                    holder.relative.setBackground(mContext.getResources().getDrawable(R.drawable.shape_moment));
                }
                // mutate() keeps this tint from spreading to other views that loaded the same
                // shape resource. For a selected sound, the selected shape is tinted too.
                GradientDrawable gradientDrawable = (GradientDrawable) holder.relative.getBackground().mutate();
                gradientDrawable.setColor(holder.mItem.getColor());
                holder.duration.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContext.selectSound(holder.mItem);
                        mContext.createShowFragment.setScrollEnable(false);
                    }
                });
            }
        }

    }

    @Override
    public int getItemCount() {
        return mSoundsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public RelativeLayout relative;
        public LinearLayout dragLeft;
        public LinearLayout dragRight;
        public TextView duration;
        public Sound mItem;
        public boolean pressed;
        public ViewHolder(View view) {
            super(view);
            mView = view;
            relative = (RelativeLayout) view.findViewById(R.id.relative);
            dragLeft = (LinearLayout) view.findViewById(R.id.dragLeft);
            dragRight = (LinearLayout) view.findViewById(R.id.dragRight);
            duration = (TextView) view.findViewById(R.id.duration);
            pressed = false;
        }
    }
}
