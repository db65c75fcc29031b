package com.pelvabex.herd.view.customview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One target of a {@link GlowPadView}: the drawable shown on the ring, the slot it sits in, the id
 * reported for it, its content description and whether it takes part (a disabled target is not
 * drawn and cannot be triggered).
 */
public class TargetDrawable {

    private Drawable mDrawable;
    private int mResourceId;
    private int mPosition;
    private boolean mEnabled;
    private int mTargetId;
    private String mContentDescription;

    /** The pad that shows this target, redrawn when the drawable changes. */
    View mOwner;

    public TargetDrawable(Resources res, int resourceId) {
        setDrawable(res, resourceId);
    }

    TargetDrawable(Resources res, int resourceId, int position, boolean enabled, String description,
                   int targetId) {
        this(res, resourceId);
        mPosition = position;
        mEnabled = enabled;
        mContentDescription = description;
        mTargetId = targetId;
    }

    /**
     * Swaps the drawable for the one with this resource id; 0 leaves the target without one.
     */
    @SuppressWarnings("deprecation")
    public void setDrawable(Resources res, int resourceId) {
        mResourceId = resourceId;
        mDrawable = (resourceId == 0 || res == null) ? null : res.getDrawable(resourceId).mutate();
        if (mOwner != null) mOwner.postInvalidate();
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (mOwner != null) mOwner.postInvalidate();
    }

    public int getTargetId() {
        return mTargetId;
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    /**
     * Draws the drawable centered on (x, y), at its own size but no larger than maxSize pixels on
     * either side.
     */
    public void draw(Canvas canvas, float x, float y, int maxSize) {
        if (mDrawable == null) return;
        int w = mDrawable.getIntrinsicWidth();
        int h = mDrawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            w = maxSize;
            h = maxSize;
        }
        if (w > maxSize || h > maxSize) {
            float scale = Math.min((float) maxSize / w, (float) maxSize / h);
            w = Math.round(w * scale);
            h = Math.round(h * scale);
        }
        int left = Math.round(x - w / 2f);
        int top = Math.round(y - h / 2f);
        mDrawable.setBounds(left, top, left + w, top + h);
        mDrawable.draw(canvas);
    }
}
