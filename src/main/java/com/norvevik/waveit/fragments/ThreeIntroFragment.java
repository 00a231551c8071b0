/*
 * Inflates an intro page with five message views and sets each one's typeface from two asset
 * fonts: bold for msg1 and msg4, light for the other three. The fonts are created in onCreateView
 * each time the view is built, and the styled root is handed back to the host.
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

public class ThreeIntroFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro_three, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueBold.ttf");
        // A missing id, or a widget that is not a TextView, in fragment_intro_three fails here or
        // at setTypeface below.
        TextView msg0 = (TextView) rootView.findViewById(R.id.msg0);
        TextView msg1 = (TextView) rootView.findViewById(R.id.msg1);
        TextView msg2 = (TextView) rootView.findViewById(R.id.msg2);
        TextView msg3 = (TextView) rootView.findViewById(R.id.msg3);
        TextView msg4 = (TextView) rootView.findViewById(R.id.msg4);

        msg0.setTypeface(font);
        msg1.setTypeface(fontBold);
        msg2.setTypeface(font);
        msg3.setTypeface(font);
        msg4.setTypeface(fontBold);

        return rootView;
    }
}
