package com.pelvabex.herd.view.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.pelvabex.herd.R;

/**
 * Circle image that pulses: it shrinks to 0.8 over 400 ms, returns to 1.0 over 300 ms, and
 * repeats, pausing 1.5 s after every second shrink.
 */
public class BouncingImageView extends CircleImageView {

    private Handler mHandler;

    /**
     * Static, so every bouncing view advances the same counter and the pause parity counts shrinks
     * from all of them.
     */
    private static int ANIMATION_COUNT = 0;

    private float mScaleX =1.0f;

    private boolean mBounce = true;

    private ObjectAnimator mShrinkAnimator;

    private ObjectAnimator mGrowAnimator;

    public BouncingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public BouncingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching clears the animators, so a view that bounced from the start builds and starts
        // new ones when it is attached again, as a recycled list item is.
        if (mHandler != null && mShrinkAnimator == null) {
            initView(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Listeners are removed before cancel, because cancel fires onAnimationEnd, which would
        // otherwise start the other animator again. Animators made while bounce was on run until
        // cancelled here, even when bounce has been turned off since.
        if(mHandler != null) {
            if (mShrinkAnimator != null) {
                mShrinkAnimator.removeAllListeners();
                mShrinkAnimator.cancel();
                mShrinkAnimator = null;
            }
            if (mGrowAnimator != null) {
                mGrowAnimator.removeAllListeners();
                mGrowAnimator.cancel();
                mGrowAnimator = null;
            }
        }
    }

    private void initView(AttributeSet attributeSet) {
        int shrinkDuration = 400;
        int growDuration = 300;

        if(attributeSet != null){
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.BouncingImageView);
            // index 0: bounce attribute
            mBounce = typedArray.getBoolean(R.styleable.BouncingImageView_bounce, true);
            typedArray.recycle();
        }


        if(mBounce) {
            mHandler = new Handler();
            mShrinkAnimator = ObjectAnimator.ofFloat(this, "scaleX", 0.8f);
            mGrowAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1.0f);
            mShrinkAnimator.setDuration(shrinkDuration);
            mShrinkAnimator.setInterpolator(new LinearInterpolator());
            mShrinkAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ANIMATION_COUNT++;
                    // Pause after every second bounce
                    if (ANIMATION_COUNT % 2 == 0) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Null check needed because detaching clears the animators while a
                                // delayed start may still be pending.
                                if (mGrowAnimator != null) {
                                    mGrowAnimator.start();
                                }
                            }
                        }, 1500);
                    } else {
                        if (mGrowAnimator != null) {
                            mGrowAnimator.start();
                        }
                    }

                }
            });

            mGrowAnimator.setDuration(growDuration);
            mGrowAnimator.setInterpolator(new LinearInterpolator());
            mGrowAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (mShrinkAnimator != null) {
                        mShrinkAnimator.start();
                    }
                }
            });
            if (mShrinkAnimator != null) {
                mShrinkAnimator.start();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mBounce) {
            // Scales the canvas on both axes about the centre, so animating "scaleX" shrinks width
            // and height alike. The view's own scale property is left untouched.
            canvas.scale(mScaleX, mScaleX, getWidth() / 2, getHeight() / 2);
        }
        super.onDraw(canvas);
    }

    /**
     * Overridden so the "scaleX" ObjectAnimator drives mScaleX, which onDraw applies.
     */
    @Override
    public float getScaleX() {
        return mScaleX;
    }

    @Override
    public void setScaleX(float scaleX) {
        this.mScaleX = scaleX;
        invalidate();
    }

    /**
     * Animators are created only in initView, so turning bounce on later does not start them.
     * Turning it off stops the canvas scaling; the animators keep running until the view is
     * detached.
     */
    public void setBounce(boolean bounce) {
        this.mBounce = bounce;
        invalidate();
    }

}
