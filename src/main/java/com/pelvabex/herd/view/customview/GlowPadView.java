package com.pelvabex.herd.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Answer control: a handle in the centre and targets on a ring around it. Dragging the handle onto
 * an enabled target and letting go triggers that target; letting go anywhere else snaps the handle
 * back.
 *
 * Geometry, for a content area of w x h pixels: the centre is its middle, the ring radius is
 * R = 0.75 * min(w, h) / 2. The enabled targets are spread evenly over the ring in the order of
 * their positions: the k-th of M enabled targets sits at angle 2*pi*k/M, counted counterclockwise
 * from the right (3 o'clock). A press within R/2 of the centre grabs the handle, the handle follows
 * the finger but never further than R from the centre, and the handle is over a target when it is
 * within 0.4 * R of that target's centre.
 */
public class GlowPadView extends View {

    /**
     * Listener of the pad. {@code handle} is {@link #CENTER_HANDLE}, except in
     * onGrabbedStateChange where it is the new state ({@link #NO_HANDLE} once released).
     * {@code target} is the target's position, as given to setTarget.
     */
    public interface OnTriggerListener {
        int NO_HANDLE = 0;
        int CENTER_HANDLE = 1;

        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();

        void onTargetHover(View v, int target);

        void onTargetHoverOut(View v, int target);
    }

    private static final float RING_FRACTION = 0.75f;
    private static final float GRAB_FRACTION = 0.5f;
    private static final float HIT_FRACTION = 0.4f;
    private static final float HANDLE_FRACTION = 0.25f;
    private static final int DEFAULT_SIZE_DP = 240;

    /** The targets, indexed by position; slots never set hold an empty, disabled target. */
    public ArrayList<TargetDrawable> mTargetDrawables = new ArrayList<>();

    private OnTriggerListener mOnTriggerListener;
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mGrabbed;
    private float mHandleX;
    private float mHandleY;
    private int mActiveTarget = -1;

    public GlowPadView(Context context) {
        this(context, null);
    }

    public GlowPadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GlowPadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHandlePaint.setStyle(Paint.Style.FILL);
        mHandlePaint.setColor(Color.WHITE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(0x40FFFFFF);
        mRingPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mOnTriggerListener = listener;
    }

    /**
     * Places a target in slot {@code position}, replacing what was there. {@code id} is what
     * getTargetID(position) returns; {@code description} is the target's content description.
     */
    public void setTarget(int position, boolean enabled, int drawableId, String description, int id) {
        ensureSlot(position);
        TargetDrawable target = new TargetDrawable(getResources(), drawableId, position, enabled,
                description, id);
        target.mOwner = this;
        mTargetDrawables.set(position, target);
        invalidate();
    }

    /**
     * Leaves slots 2, 3 and 4 out of the ring when the matching argument is true (the slots past
     * answer and the first option that a short list of targets does not use).
     */
    public void setTargetsDisabled(boolean slot2, boolean slot3, boolean slot4) {
        boolean[] disabled = {slot2, slot3, slot4};
        for (int i = 0; i < disabled.length; i++) {
            if (!disabled[i]) continue;
            ensureSlot(2 + i);
            mTargetDrawables.get(2 + i).setEnabled(false);
        }
        invalidate();
    }

    /** The id given to setTarget for this position, or -1 when the slot was never set. */
    public int getTargetID(int position) {
        if (position < 0 || position >= mTargetDrawables.size()) return -1;
        return mTargetDrawables.get(position).getTargetId();
    }

    private void ensureSlot(int position) {
        while (mTargetDrawables.size() <= position) {
            TargetDrawable empty = new TargetDrawable(getResources(), 0, mTargetDrawables.size(),
                    false, null, -1);
            empty.mOwner = this;
            mTargetDrawables.add(empty);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float ringRadius() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, Math.min(w, h)) / 2f * RING_FRACTION;
    }

    private int enabledCount() {
        int count = 0;
        for (TargetDrawable target : mTargetDrawables) {
            if (target.isEnabled()) count++;
        }
        return count;
    }

    /** Angle of the target at this position, or NaN when it is not on the ring. */
    private double targetAngle(int position) {
        if (!mTargetDrawables.get(position).isEnabled()) return Double.NaN;
        int rank = 0;
        for (int i = 0; i < position; i++) {
            if (mTargetDrawables.get(i).isEnabled()) rank++;
        }
        return 2 * Math.PI * rank / enabledCount();
    }

    /** Position of the enabled target nearest to (x, y) within the hit radius, or -1. */
    private int targetAt(float x, float y) {
        float r = ringRadius();
        float best = r * HIT_FRACTION;
        int found = -1;
        for (int i = 0; i < mTargetDrawables.size(); i++) {
            double angle = targetAngle(i);
            if (Double.isNaN(angle)) continue;
            double tx = centerX() + r * Math.cos(angle);
            double ty = centerY() - r * Math.sin(angle);
            float d = (float) Math.hypot(x - tx, y - ty);
            if (d <= best) {
                best = d;
                found = i;
            }
        }
        return found;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || ringRadius() <= 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float dist = (float) Math.hypot(event.getX() - centerX(), event.getY() - centerY());
                if (dist > ringRadius() * GRAB_FRACTION) return false;
                mGrabbed = true;
                moveHandle(event.getX(), event.getY());
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (mOnTriggerListener != null) {
                    mOnTriggerListener.onGrabbed(this, OnTriggerListener.CENTER_HANDLE);
                    mOnTriggerListener.onGrabbedStateChange(this, OnTriggerListener.CENTER_HANDLE);
                }
                updateHover();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mGrabbed) return false;
                moveHandle(event.getX(), event.getY());
                updateHover();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mGrabbed) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveHandle(event.getX(), event.getY());
                    updateHover();
                }
                release(event.getActionMasked() == MotionEvent.ACTION_UP);
                return true;
        }
        return mGrabbed;
    }

    /** Moves the handle to (x, y), kept within the ring. */
    private void moveHandle(float x, float y) {
        float dx = x - centerX();
        float dy = y - centerY();
        float d = (float) Math.hypot(dx, dy);
        float r = ringRadius();
        if (d > r) {
            dx = dx * r / d;
            dy = dy * r / d;
        }
        mHandleX = centerX() + dx;
        mHandleY = centerY() + dy;
        invalidate();
    }

    private void updateHover() {
        int target = targetAt(mHandleX, mHandleY);
        if (target == mActiveTarget) return;
        int old = mActiveTarget;
        mActiveTarget = target;
        if (old != -1 && mOnTriggerListener != null) {
            mOnTriggerListener.onTargetHoverOut(this, old);
        }
        if (target != -1) {
            String description = mTargetDrawables.get(target).getContentDescription();
            if (description != null) announceForAccessibility(description);
            if (mOnTriggerListener != null) mOnTriggerListener.onTargetHover(this, target);
        }
    }

    /**
     * Lets go of the handle: it snaps back to the centre, and when {@code trigger} is set and the
     * handle is over a target, that target is triggered first.
     */
    private void release(boolean trigger) {
        int target = trigger ? mActiveTarget : -1;
        int hovered = mActiveTarget;
        mGrabbed = false;
        mActiveTarget = -1;
        invalidate();
        if (mOnTriggerListener == null) return;
        if (hovered != -1) mOnTriggerListener.onTargetHoverOut(this, hovered);
        if (target != -1) mOnTriggerListener.onTrigger(this, target);
        mOnTriggerListener.onReleased(this, OnTriggerListener.CENTER_HANDLE);
        mOnTriggerListener.onGrabbedStateChange(this, OnTriggerListener.NO_HANDLE);
        if (target != -1) mOnTriggerListener.onFinishFinalAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = ringRadius();
        if (r <= 0) return;
        float cx = centerX();
        float cy = centerY();
        canvas.drawCircle(cx, cy, r, mRingPaint);
        int maxSize = Math.round(2 * r * HIT_FRACTION);
        for (int i = 0; i < mTargetDrawables.size(); i++) {
            double angle = targetAngle(i);
            if (Double.isNaN(angle)) continue;
            float x = (float) (cx + r * Math.cos(angle));
            float y = (float) (cy - r * Math.sin(angle));
            mTargetDrawables.get(i).draw(canvas, x, y, maxSize);
        }
        mHandlePaint.setAlpha(mGrabbed ? 255 : 200);
        canvas.drawCircle(mGrabbed ? mHandleX : cx, mGrabbed ? mHandleY : cy, r * HANDLE_FRACTION,
                mHandlePaint);
    }
}
