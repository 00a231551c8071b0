/*
 * Binds a list of MemberTeam items to grid cells, each showing the member's name and an image
 * loaded with Picasso. The list given to the constructor, or a later one passed to setGridData,
 * drives both getCount and getView, and setGridData asks the grid to redraw. Each inflated cell
 * keeps a view holder in its tag, so recycled cells skip the view lookups.
 */
package com.norvevik.waveit.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevik.waveit.R;
import com.norvevik.waveit.models.MemberTeam;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TeamGridAdapter  extends ArrayAdapter<MemberTeam>  {

    private Context mContext;

    private int mLayoutResourceId;

    private ArrayList<MemberTeam> mGridData = new ArrayList<MemberTeam>();


    public TeamGridAdapter(Context mContext, int layoutResourceId, ArrayList<MemberTeam> gridData) {
        super(mContext, layoutResourceId, gridData);
        mLayoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.mGridData = gridData;
    }

    /**
     * Updates grid data and refresh grid items.
     */
    public void setGridData(ArrayList<MemberTeam> mGridData) {
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    /**
     * Counts the list set last, since the one given to the constructor may have been replaced.
     */
    @Override
    public int getCount() {
        return mGridData.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder ;
        // The position comes from the grid and stays within the size returned by getCount, so it
        // indexes the current list.
        MemberTeam item = mGridData.get(position);

        if (convertView == null) {
            // The context is cast to Activity here, so the adapter must be built with an Activity
            // context or inflation fails.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new MemberViewHolder(convertView,mContext,String.valueOf(position));
            convertView.setTag(holder);
        } else {
            // A recycled view always carries the holder set on it when it was first inflated
            // above.
            holder = (MemberViewHolder) convertView.getTag();
        }
        holder.name.setText(item.getName());
        holder.name.setTextColor(mContext.getResources().getColor(R.color.showItemText));
        // Picasso cancels any earlier pending load into the same recycled ImageView, so a reused
        // cell ends up with this item's image.
        Picasso.with(mContext).load(item.getImageResourceId()).into(holder.imageViewMember);
        return convertView;
    }

    /**
     * Holds the two child views found once per inflated cell, so later binds reuse them without
     * further findViewById calls.
     */
    static class MemberViewHolder {
        ImageView imageViewMember;
        TextView name;

        MemberViewHolder(View itemView, Context mContext, String position) {
            imageViewMember = (ImageView) itemView.findViewById(R.id.imageViewMember);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
