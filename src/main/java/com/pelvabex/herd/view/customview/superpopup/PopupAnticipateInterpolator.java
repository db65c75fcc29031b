/*
 * Interpolator t²(2t − 1) with tension 1 dips to −1/27 at t = 1/3 before rising to 1.
 */
package com.pelvabex.herd.view.customview.superpopup;

import android.view.animation.Interpolator;

public class PopupAnticipateInterpolator implements Interpolator{

    private final float mTension;


    public PopupAnticipateInterpolator() {
        mTension = 1.0f;
    }

    @Override
    public float getInterpolation(float t) {
        return t * t * ((mTension + 1.0f) * t - mTension);
    }
}
