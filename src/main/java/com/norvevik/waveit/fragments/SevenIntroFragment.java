/*
 * Inflates an intro page and styles three message views from asset fonts: light for msg0 and msg1,
 * bold for the last one, msg2. No fields are kept; each call to onCreateView loads the fonts again
 * and returns the styled root.
 */
package com.norvevik.waveit.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevik.waveit.R;

public class SevenIntroFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro_seven, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueBold.ttf");
        // The casts assume these ids belong to TextView widgets in fragment_intro_seven.
        TextView msg0 = (TextView) rootView.findViewById(R.id.msg0);
        TextView msg1 = (TextView) rootView.findViewById(R.id.msg1);
        TextView msg2 = (TextView) rootView.findViewById(R.id.msg2);
        msg0.setTypeface(font);
        msg1.setTypeface(font);
        msg2.setTypeface(fontBold);
        return rootView;
    }
}
