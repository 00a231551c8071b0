/*
 * Shows the available sounds as a list of colored text labels in CreateShowActivity, reusing the
 * item_effect row layout. Each row takes its text color from the sound's color and its selected
 * styling from the sound's selected flag. A tap hands the sound to the activity's
 * selectOptionSound and rebinds all rows so the selection change is redrawn.
 */
package com.norvevik.waveit.views;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevik.waveit.R;
import com.norvevik.waveit.activities.CreateShowActivity;
import com.norvevik.waveit.models.Sound;

import java.util.List;

public class SoundsOptionsAdapter extends RecyclerView.Adapter<SoundsOptionsAdapter.ViewHolder> {

    private final List<Sound> mSoundsList;
    private final CreateShowActivity mContext;

    public SoundsOptionsAdapter(CreateShowActivity context, List<Sound> soundsList) {
        mContext = context;
        mSoundsList = soundsList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_effect, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mSoundsList.get(position);
        final Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaNeueLight.ttf");

        holder.mView.setText(holder.mItem.getLabel());
        holder.mView.setTypeface(typeface);
        holder.mView.setTextColor(holder.mItem.getColor());

        holder.mView.setSelected(holder.mItem.isSelected());
        // Clears compound drawables so the row shows no icon, unlike the effect rows that share
        // this layout.
        holder.mView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.selectOptionSound(holder.mItem);
                // Rebinding every row lets both the newly and previously selected labels redraw
                // their selected state.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSoundsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mView;
        public Sound mItem;

        public ViewHolder(View view) {
            super(view);
            // The root view of item_effect must be a TextView for this cast.
            mView = (TextView) view;
        }
    }
}
