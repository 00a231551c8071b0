package com.desarrollodroide.libraryfragmenttransactionextended;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;

/**
 * Stand-in for the animated fragment transaction library: not served by Maven Central. It replaces
 * the first fragment by the second in the container through the given transaction. Its one
 * animation is the platform's cross-fade, used for every transition type.
 */
public class FragmentTransactionExtended {
    private final FragmentTransaction fragmentTransaction;
    private final Fragment secondFragment;
    private final int containerId;

    public FragmentTransactionExtended(Context context, FragmentTransaction fragmentTransaction,
            Fragment firstFragment, Fragment secondFragment, int containerId) {
        this.fragmentTransaction = fragmentTransaction;
        this.secondFragment = secondFragment;
        this.containerId = containerId;
    }

    public void addTransition(int transitionType) {
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
    }

    /**
     * The first fragment is the one in the container, which replace() takes out. The swap goes on
     * the back stack, so that back shows the first fragment again.
     */
    public void commit() {
        fragmentTransaction.replace(containerId, secondFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
