/*
 * Binds effect items to TextView rows of a RecyclerView in CreateShowActivity. Each row shows the
 * effect's label in a light Helvetica font and an icon chosen by the effect's id and selected
 * state. The icon kind comes from comparing the row's id with fixed positions in a second,
 * complete effects list. A tap passes the effect to the activity's selectEffect and then rebinds
 * every row, so the selected flags the activity holds are redrawn across the list.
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
import com.norvevik.waveit.models.Effect;

import java.util.List;

public class EffectsAdapter extends RecyclerView.Adapter<EffectsAdapter.ViewHolder> {

    private final List<Effect> mEffectsList;
    private final CreateShowActivity mContext;
    /**
     * Reference list used only to identify effects by position: entry 2 or 4 gets the pulse icons,
     * entry 1 the wave icon, and anything else the solid icon. It needs at least five entries,
     * because an id that misses entry 2 is then checked against entry 4.
     */
    private final List<Effect> mCompleteEffects;

    public EffectsAdapter(CreateShowActivity context, List<Effect> effectsList, List<Effect> completeEffects) {
        mContext = context;
        mEffectsList = effectsList;
        mCompleteEffects = completeEffects;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_effect, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mEffectsList.get(position);
        final Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaNeueLight.ttf");

        holder.mView.setText(holder.mItem.getLabel());
        holder.mView.setTypeface(typeface);

        // The selected flag drives both the view's selected styling and the on/off variant of the
        // icon picked below.
        holder.mView.setSelected(holder.mItem.isSelected());
        int drawable = R.drawable.ic_solid;
        if (holder.mItem.getId().equals(mCompleteEffects.get(2).getId()) || holder.mItem.getId().equals(mCompleteEffects.get(4).getId())) {
            if (holder.mItem.isSelected()) {
                drawable = R.drawable.ic_pulse;
            } else {
                drawable = R.drawable.ic_pulse_off;
            }
        } else if (holder.mItem.getId().equals(mCompleteEffects.get(1).getId())){
            if (holder.mItem.isSelected()) {
                drawable = R.drawable.ic_wave;
            } else {
                drawable = R.drawable.ic_wave_off;
            }
        } else {
            if (holder.mItem.isSelected()) {
                drawable = R.drawable.ic_solid;
            } else {
                drawable = R.drawable.ic_solid_off;
            }
        }
        holder.mView.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(drawable), null, null, null);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is passed as null. Rebinding all rows afterwards lets a
                // previously selected row turn off as well as the tapped row turn on.
                mContext.selectEffect(holder.mItem, null);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mEffectsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mView;
        public Effect mItem;

        public ViewHolder(View view) {
            super(view);
            // The cast requires the root view of item_effect to be a TextView.
            mView = (TextView) view;
        }
    }
}
