/*
 * Inflates an intro page and gives its four message views alternating typefaces: light for msg0
 * and msg2, bold for msg1 and msg3. The fonts come from the app's assets and are loaded on every
 * onCreateView call, because nothing caches them on the fragment.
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

public class FiveIntroFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro_five, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueBold.ttf");

        // Each id must exist in fragment_intro_five, or findViewById returns null and the later
        // setTypeface call throws a NullPointerException.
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
