/*
 * Same overshoot curve as the bounce interpolator, but with a milder default tension. With 0.7 it
 * peaks near 1.018 around t ≈ 0.73.
 */
package com.pelvabex.herd.view.customview.superpopup;

import android.view.animation.Interpolator;

public class PopupOvershootInterpolator implements Interpolator {
	private final float mTension;

	public PopupOvershootInterpolator() {
		mTension = .7f;
	}

	public PopupOvershootInterpolator(float tension) {
		mTension = tension;
	}

	@Override
    public float getInterpolation(float t) {
        t -= 1.0f;
        return t * t * ((mTension + 1) * t + mTension) + 1.0f;
    }
}
