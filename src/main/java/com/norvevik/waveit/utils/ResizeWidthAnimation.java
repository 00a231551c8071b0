/*
 * Animation that changes a view's layout width from its width at construction to a target width.
 * Each frame it writes an interpolated width into the layout params and requests a new layout.
 */
package com.norvevik.waveit.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeWidthAnimation extends Animation {
    private int mWidth;
    private int mStartWidth;
    private View mView;

    public ResizeWidthAnimation(View view, int width) {
        mView = view;
        mWidth = width;
        // Read once here, so construct the animation after the view has been laid out, or the
        // start width is 0.
        this.mStartWidth = view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend between the two widths: going from 100 to 300 at interpolatedTime 0.5 gives
        // 200.
        int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
        mView.getLayoutParams().width = newWidth;
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation framework that the view's size changes during the animation.
        return true;
    }
}
