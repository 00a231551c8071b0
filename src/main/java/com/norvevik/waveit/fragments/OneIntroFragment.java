/*
 * Shows the first intro page and splits the work across two lifecycle callbacks. onCreateView only
 * inflates the layout. onViewCreated then styles the intro text with the light font and the next
 * prompt with the regular one.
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

public class OneIntroFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro_one, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This runs after onCreateView returns, so view is the root inflated there and its
        // children can already be looked up.
        super.onViewCreated(view, savedInstanceState);
        Typeface fontRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeue.ttf");
        Typeface fontLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLight.ttf");
        TextView tv = (TextView) view.findViewById(R.id.msgIntro);
        tv.setTypeface(fontLight);
        TextView msgNext = (TextView) view.findViewById(R.id.msgNext);
        msgNext.setTypeface(fontRegular);
    }
}
