/*
 * Interpolator with u = t − 1 and value u²((T+1)u + T) + 1, which runs 0 to 1 and overshoots. With
 * T = 1 it peaks near 1.037 at t = 2/3.
 */
package com.pelvabex.herd.view.customview.superpopup;

import android.view.animation.Interpolator;

public class PopupBounceInterpolator implements Interpolator {

    private final float mTension;


    public PopupBounceInterpolator() {
        mTension = 1.0f;
    }

    public PopupBounceInterpolator(float tension) {
        mTension = tension;
    }

    @Override
    public float getInterpolation(float t) {
        t -= 1.0f;
        return t * t * ((mTension + 1.0f) * t + mTension) + 1.0f;
    }
}
