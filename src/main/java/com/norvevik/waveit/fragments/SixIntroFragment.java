/*
 * Inflates an intro page with four message views and alternates light and bold asset fonts across
 * them, starting with light on msg0. The fonts are loaded inside onCreateView on every creation,
 * and the fragment holds no state of its own.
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

public class SixIntroFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro_six, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueBold.ttf");
        // Lookups run on rootView rather than the activity, because the inflated view is not yet
        // attached to the window.
        TextView msg0 = (TextView) rootView.findViewById(R.id.msg0);
        TextView msg1 = (TextView) rootView.findViewById(R.id.msg1);
        TextView msg2 = (TextView) rootView.findViewById(R.id.msg2);
        TextView msg3 = (TextView) rootView.findViewById(R.id.msg3);

        msg0.setTypeface(font);
        msg1.setTypeface(fontBold);
        msg2.setTypeface(font);
        msg3.setTypeface(fontBold);
        return rootView;
    }
}
