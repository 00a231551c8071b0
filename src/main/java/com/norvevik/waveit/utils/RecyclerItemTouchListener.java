/*
 * Touch listener for a RecyclerView that reports taps, press start and release, and horizontal
 * slides on the item under the finger. Each intercepted event is fed to a GestureDetector. A tap,
 * or a slide that a subclass handles, becomes onItemClick, while ACTION_DOWN and ACTION_UP become
 * onStart and onFinish. The slide hooks return false here and are meant to be overridden.
 */
package com.norvevik.waveit.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    private OnItemGestureListener mListener;
    GestureDetector mGestureDetector;
    private float lastX;

    public RecyclerItemTouchListener(Context context, OnItemGestureListener mListener) {
        this.mListener = mListener;
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View childView = rv.findChildViewUnder(e.getX(), e.getY());

        // Short-circuit order matters: the gesture detector only sees events over a child while a
        // listener is set. It returns true for a single tap up, or when onScroll reports a handled
        // slide.
        if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            mListener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        }

        if (childView != null && mListener != null) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                mListener.onStart(rv.getChildAdapterPosition(childView));
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                mListener.onFinish(rv.getChildAdapterPosition(childView));
            }
        }

        // Returning false never claims the gesture, so the RecyclerView keeps scrolling and its
        // children still receive touches.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface OnItemGestureListener {
        void onItemClick(View view, int position);

        void onStart(int childAdapterPosition);

        void onFinish(int childAdapterPosition);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum horizontal travel, in pixels, before a drag counts as a slide.
         */
        private static final int SLIDE_THRESHOLD = 100;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            boolean result = false;
            float diffY;
            float diffX;
            try {
                diffY = e2.getY() - e1.getY();
                diffX = e2.getX() - e1.getX();
                // Horizontal movement must outweigh vertical movement. Example: diffX 150 and
                // diffY 40 give a right slide; diffX -150 gives a left slide; diffX 90 gives
                // nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SLIDE_THRESHOLD) {
                        if (diffX > 0) {
                            result = onSlideRight(diffX, distanceX);
                        } else {
                            result = onSlideLeft(diffX);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("listener", e.getMessage());
            }
            return result;
        }
    }

    /**
     * Returns false, so slides trigger nothing unless a subclass overrides this and onSlideLeft. A
     * true return also fires onItemClick.
     */
    public boolean onSlideRight(float diff, float x) {
        return false;
    }

    public boolean onSlideLeft(float diff) {
        return false;
    }
}
