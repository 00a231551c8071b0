/*
 * Inflates one intro page and styles its three message views with light and bold typefaces loaded
 * from the app's font assets, in the order bold, light, bold. Everything happens in onCreateView,
 * so the fonts are loaded again whenever the view is recreated.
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

public class EightIntroFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro_eight, container, false);
        // createFromAsset throws if this font path is absent from the assets folder.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLight.ttf");
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueBold.ttf");
        TextView msg0 = (TextView) rootView.findViewById(R.id.msg0);
        TextView msg1 = (TextView) rootView.findViewById(R.id.msg1);
        TextView msg2 = (TextView) rootView.findViewById(R.id.msg2);
        msg0.setTypeface(fontBold);
        msg1.setTypeface(font);
        msg2.setTypeface(fontBold);
        return rootView;
    }
}
