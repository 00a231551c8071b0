/*
 * Inflates the intro page with the most message views of these pages, seven, and assigns typefaces
 * from the light and bold asset fonts: bold for msg1, msg4 and msg5, and light for msg0, msg2,
 * msg3 and msg6. Loading and styling both happen inside onCreateView, which returns the inflated
 * root.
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

public class TwoIntroFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro_two, container, false);
        // Both Typeface objects are created fresh on every call, and createFromAsset throws if
        // either font path is missing.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueBold.ttf");
        TextView msg0 = (TextView) rootView.findViewById(R.id.msg0);
        TextView msg1 = (TextView) rootView.findViewById(R.id.msg1);
        TextView msg2 = (TextView) rootView.findViewById(R.id.msg2);
        TextView msg3 = (TextView) rootView.findViewById(R.id.msg3);
        TextView msg4 = (TextView) rootView.findViewById(R.id.msg4);
        TextView msg5 = (TextView) rootView.findViewById(R.id.msg5);
        TextView msg6 = (TextView) rootView.findViewById(R.id.msg6);

        msg0.setTypeface(font);
        msg1.setTypeface(fontBold);
        msg2.setTypeface(font);
        msg3.setTypeface(font);
        msg4.setTypeface(fontBold);
        msg5.setTypeface(fontBold);
        msg6.setTypeface(font);

        return rootView;
    }
}
