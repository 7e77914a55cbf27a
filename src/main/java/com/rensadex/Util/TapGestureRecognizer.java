package com.rensadex.Util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

// Be careful when using this on a view with a very small surface area because
//   the extended timeouts might prevent zoom action.


public abstract class TapGestureRecognizer implements View.OnTouchListener {
    /**
     * Allowed time per tap: the system tap timeout plus 100 ms.
     */
    private static final int TIMEOUT_SINGLE = ViewConfiguration.getTapTimeout() + 100;

    private int mNumberOfTaps = 0;
    private long mLastTapTimeMs = 0;
    private long mTouchDownMs = 0;

    private int tapsRequired = 3;
    private int fingersRequired = 2;

    public TapGestureRecognizer() {
    }

    public TapGestureRecognizer(int numberOfFingers, int numberOfTaps) {
        tapsRequired = numberOfTaps;
        fingersRequired = numberOfFingers;
    }

    private void reset() {
        mNumberOfTaps = 0;
        mLastTapTimeMs = 0;
    }

    /**
     * Always returns true, so the view consumes every touch event it receives.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        long systemTime = System.currentTimeMillis();
        long lastTapTimeDifference = systemTime - mLastTapTimeMs;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Do not allow touching down and delay action to extend getTapTimeout()
                mTouchDownMs = systemTime;
                break;

            // Taps are counted only when a pointer lifts; getPointerCount() here still includes
            // the finger being lifted.
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() != fingersRequired) {
                    reset();
                    break;
                }

                long touchDownTimeDifference = systemTime - mTouchDownMs;
                if (touchDownTimeDifference > TIMEOUT_SINGLE) {
                    // User didn't lift quick enough, ignore
                    // Prevents extending getTapTimeout() when panning.
                    reset();
                    break;
                } else if(mNumberOfTaps > 0 && (lastTapTimeDifference < TIMEOUT_SINGLE * mNumberOfTaps)){
                    // Quick second tap
                    mNumberOfTaps ++;
                } else { // restart the process
                    mNumberOfTaps = 1;
                }

                mLastTapTimeMs = systemTime;
                // Equality rather than >= means one sequence fires the callback only once, even if
                // more taps follow.
                if(mNumberOfTaps == tapsRequired){
                    tapRequirementReached();
                }
                break;
        }
        return true;
    }

    public abstract void tapRequirementReached();
}
