/*
 * Inflates an intro page with five message views and assigns them typefaces read from the app's
 * font assets: light for msg0, msg1 and msg3, and bold for msg2 and msg4. The view hierarchy is
 * built and styled entirely within onCreateView, so the fragment keeps no state.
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

public class FourIntroFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro_four, container, false);
        // getActivity() is non-null here because onCreateView runs only while the fragment is
        // attached to its activity.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueBold.ttf");

        TextView msg0 = (TextView) rootView.findViewById(R.id.msg0);
        TextView msg1 = (TextView) rootView.findViewById(R.id.msg1);
        TextView msg2 = (TextView) rootView.findViewById(R.id.msg2);
        TextView msg3 = (TextView) rootView.findViewById(R.id.msg3);
        TextView msg4 = (TextView) rootView.findViewById(R.id.msg4);

        msg0.setTypeface(font);
        msg1.setTypeface(font);
        msg2.setTypeface(fontBold);
        msg3.setTypeface(font);
        msg4.setTypeface(fontBold);
        return rootView;
    }
}
