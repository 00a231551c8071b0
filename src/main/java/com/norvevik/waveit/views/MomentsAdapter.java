/*
 * Lays out a show's moments as a horizontal strip of cards in CreateShowActivity, with each card's
 * width proportional to its duration. The first and last list positions are drawn as empty spacers
 * half the display wide, so only interior positions show a card. A card's icon is chosen by
 * matching its effect id against fixed positions in the effects list. Its background depends on
 * the moment's type, selected state and color. Tapping a card calls the activity's selectMoment
 * and rebinds the whole list.
 */
package com.norvevik.waveit.views;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevik.waveit.R;
import com.norvevik.waveit.activities.CreateShowActivity;
import com.norvevik.waveit.models.Effect;
import com.norvevik.waveit.models.Moment;
import com.norvevik.waveit.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class MomentsAdapter extends RecyclerView.Adapter<MomentsAdapter.ViewHolder> {

    /**
     * Divisor for card width; at 1, a card is moment_width times its duration.
     */
    private int defaultDutation = 1;
    private final List<Moment> mMomentsList;
    private final CreateShowActivity mContext;
    int newWidth;
    private final ArrayList<Effect> mEffectsList;

    public MomentsAdapter(CreateShowActivity context, List<Moment> moments, ArrayList<Effect> effectsList) {
        mContext = context;
        mMomentsList = moments;
        // Measured once at construction, so spacer width follows the display width at the time the
        // adapter was made.
        newWidth = mContext.getWindowManager().getDefaultDisplay().getWidth() / 2;
        mEffectsList = effectsList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_moment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mMomentsList.get(position);
        holder.duration.setText(holder.mItem.getDuration() + Constants.TIME_UNIT);
        // Holders are reused, so both branches set width and visibility explicitly. Otherwise a
        // recycled spacer could keep its card hidden, or a card could keep a spacer's width.
        if (position == 0 || position == mMomentsList.size() - 1) {
            holder.mView.getLayoutParams().width = newWidth;
            holder.mRelativeItem.setVisibility(View.INVISIBLE);
        } else {
            holder.mView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // For example, with moment_width at 40 px and a duration of 3, the card is 40 * 3 / 1
            // = 120 px wide, and the outer view wraps it.
            holder.mRelativeItem.getLayoutParams().width = (int)(mContext.getResources().getDimension(R.dimen.moment_width) * holder.mItem.getDuration() / defaultDutation);
            holder.mRelativeItem.setVisibility(View.VISIBLE);

            int drawable = R.drawable.ic_pulse;
            // Effect positions map to card icons: 2 is pulse, 1 is wave, 0 is solid and 4 is pulse
            // flash; any other id gets solid flash. Reaching the check against position 4 requires
            // the list to hold at least five entries.
            if (holder.mItem.getEffectId().equals(mEffectsList.get(2).getId())) {
                drawable = R.drawable.ic_pulse_card;
            } else if (holder.mItem.getEffectId().equals(mEffectsList.get(1).getId())) {
                drawable = R.drawable.ic_wave_card;
            } else if(holder.mItem.getEffectId().equals(mEffectsList.get(0).getId())) {
                drawable = R.drawable.ic_solid_card;
            } else if(holder.mItem.getEffectId().equals(mEffectsList.get(4).getId())) {
                drawable = R.drawable.ic_pulse_flash_card;
            } else {
                drawable = R.drawable.ic_solid_flash_card;
            }

            holder.duration.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(drawable), null, null);
            holder.mRelativeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.selectMoment(holder.mItem);
                    notifyDataSetChanged();
                }
            });
            // Flash moments get a different text color. When selected, their background is the
            // flash-selected shape left untinted; other moments are tinted with their color
            // whether selected or not.
            if (holder.mItem.getType().equals(Moment.Type.FLASH)) {
                holder.duration.setTextColor(mContext.getResources().getColor(R.color.showItemLeaveText));
                if (holder.mItem.isSelected()) {
                    holder.mRelativeItem.setBackground(mContext.getResources().getDrawable(R.drawable.shape_moment_flash_selected));
                } else {
                    holder.mRelativeItem.setBackground(mContext.getResources().getDrawable(R.drawable.shape_moment));
                    // mutate() gives this view its own drawable state, so setting the color does
                    // not tint other views that loaded the same shape resource.
                    GradientDrawable gradientDrawable = (GradientDrawable) holder.mRelativeItem.getBackground().mutate();
                    gradientDrawable.setColor(holder.mItem.getColor());
                }
            } else {
                holder.duration.setTextColor(Color.WHITE);
                if (holder.mItem.isSelected()) {
                    holder.mRelativeItem.setBackground(mContext.getResources().getDrawable(R.drawable.shape_moment_selected));
                } else {
                    holder.mRelativeItem.setBackground(mContext.getResources().getDrawable(R.drawable.shape_moment));
                }
                GradientDrawable gradientDrawable = (GradientDrawable) holder.mRelativeItem.getBackground().mutate();
                gradientDrawable.setColor(holder.mItem.getColor());
            }
        }

    }

    @Override
    public int getItemCount() {
        return mMomentsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public View mRelativeItem;
        public TextView duration;
        public Moment mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mRelativeItem = view.findViewById(R.id.relativeItem);
            duration = (TextView) view.findViewById(R.id.duration);
        }
    }
}
