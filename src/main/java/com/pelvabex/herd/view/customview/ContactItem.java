/*
 * Draws a contact's round picture with overlays that depend on a state: a grey disc under a
 * progress child while connecting, a countdown with fading ripple rings while flashing, a tinted
 * disc that grows behind a result icon, and an online-status dot on top. init reads three child
 * ids from XML, onFinishInflate resolves them and builds the ripple and circle animators, and
 * onMeasure and onLayout size the view as a square around the first child. switchToState stores
 * mCurrentState and sets child visibility; drawChild reads that state on every frame. The
 * animators are created in onFinishInflate, so switchToState only works after inflation.
 * CountDownHelper lets outside code feed countdown seconds and change state.
 */
package com.pelvabex.herd.view.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.herd.R;

import java.util.Timer;

/**
 * Custom view to represent a contact item in contacts UI.
 */
public class ContactItem extends ViewGroup {

    /**
     * Fill colours for the status dot, picked in dispatchDraw from mIsOnline.
     */
    private static final int mStatusOnlineColor = 0xff99cc00;
    private static final int mStatusOfflineColor = 0xff9b9b9b;
    /**
     * Dot radius as a fraction of the contact image width. For a 200 px image the radius is 20 px.
     */
    private static final double STATUS_SIZE = 0.1;
    /**
     * White border stroke as a fraction of the dot radius. For a 20 px radius the stroke is 6 px.
     */
    private static final double STATUS_BORDER_SIZE = 0.3;
    /**
     * Grey used by mOtherPaint for the disc behind the progress and countdown children; drawChild
     * sets its alpha to 200 before each use.
     */
    private static final int mSendingColor = 0xff7f7f7f;
    /**
     * Overlay tints returned by State.getColorForState. The top byte is alpha, so 0x88 draws at
     * about half opacity over the picture.
     */
    private static final int mAcceptColor = 0x88cddc39;
    private static final int mRejectColor = 0x88ee3423;
    private static final int mWaitingColor = 0xaa780f09;
    private static final int mSendFailedColor = 0x88949599;
    private static final int mMissedColor = 0x7f7d0100;
    private static final int mIncomingMessageColor = 0x88ffc907;
    /**
     * Extra pixels added to both sides of the measured size; half of it becomes the picture's top
     * offset in onLayout, which leaves room for the rings.
     */
    private int mPaddingForRings = 0;
    private Paint mCirclePaint;
    private Paint mOverlayPaint;
    private Paint mOtherPaint;
    /**
     * When false, result overlays are drawn at full radius at once and mCircleAnimator is not
     * started.
     */
    private boolean mAnimate = true;
    /**
     * Holds one of the State constants. drawChild, setCountDownText and onAttachedToWindow branch
     * on it.
     */
    private int mCurrentState = State.IDLE;
    private View mCountDownTextView;
    /**
     * Radius of the innermost ripple ring. computeRadius sets it from the ripple animator, from 0
     * up to half the picture width.
     */
    private float mCircleRadius = 0;
    /**
     * Circle inscribed in the picture's bounds, rebuilt on every layout.
     */
    private Path mCircleImagePath;
    private View mActionImageView;
    private int mProgressBarId;
    private int mCountDownTextViewId;
    private int mActionImageViewId;
    /**
     * setWaiting and setAccepted clear each other, so these two flags are never both true after
     * either call.
     */
    private boolean mWaiting = false;
    private boolean mAccepted = false;
    private LinearGradient mProgressStrokeGradient;
    private View mContactImageView;
    /**
     * reset cancels this on every state switch. A cancelled java.util.Timer cannot take new tasks.
     */
    private Timer mTimer = new Timer();
    /**
     * Radius of the tinted result disc. mCircleAnimator grows it, and drawChild clamps it to half
     * the picture width.
     */
    private float mAnimateRadius = 0;
    private ICountDownHelper mCountDownHelper;
    private ObjectAnimator mCircleAnimator;
    private ObjectAnimator mObjectAnimator;
    /**
     * Set and read only through CountDownHelper.
     */
    private String mFlashId;
    private View mProgressBar;
    /**
     * Centre of the status dot, computed in onLayout and used in dispatchDraw.
     */
    private int mStatusX = 0;
    private int mStatusY = 0;
    private Paint mStatusPaint;
    private boolean mIsOnline = false;
    private boolean mDrawOnlineStatus = false;

    public ContactItem(Context context) {
        super(context);
    }

    public ContactItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ContactItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * The three child ids are required when attrs exist; if any is missing, the RuntimeException
     * is thrown before the TypedArray is recycled. With null attrs the ids keep their default of
     * 0.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ContactItem);
            mProgressBarId = a.getResourceId(R.styleable.ContactItem_progressBarView, -1);
            mCountDownTextViewId = a.getResourceId(R.styleable.ContactItem_countDownTextView, -1);
            mActionImageViewId = a.getResourceId(R.styleable.ContactItem_resultImageView, -1);
            // The status dot is shown unless the layout turns it off.
            mDrawOnlineStatus = a.getBoolean(R.styleable.ContactItem_showOnlineStatus, true);

            if (mProgressBarId == -1 || mCountDownTextViewId == -1 || mActionImageViewId == -1) {
                throw new RuntimeException("Attrs not defined");
            }
            a.recycle();
        }
        // Clears the ViewGroup default that marks this view as not drawing its own content.
        setWillNotDraw(false);

        // 12 dp becomes 24 px at 320 dpi through DpToPx.
        mPaddingForRings = DpToPx(12);

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(DpToPx(3));
        mCirclePaint.setAntiAlias(true);
        // Near-white colour for the ripple rings. Each ring's alpha is overwritten before it is
        // drawn.
        final int circleColor = 0xfffbfbfb;
        mCirclePaint.setColor(circleColor);

        Paint circleFadedPaint = new Paint();
        circleFadedPaint.setAntiAlias(true);
        circleFadedPaint.setStyle(Paint.Style.STROKE);
        circleFadedPaint.setStrokeWidth(DpToPx(3));
        circleFadedPaint.setColor(circleColor);
        circleFadedPaint.setAlpha(40);

        Paint waitingPaint = new Paint();
        waitingPaint.setAntiAlias(true);
        waitingPaint.setColor(mWaitingColor);
        waitingPaint.setAlpha(100);

        Paint acceptPaint = new Paint();
        acceptPaint.setAntiAlias(true);
        acceptPaint.setDither(true);
        acceptPaint.setColor(mAcceptColor);
        acceptPaint.setAlpha(100);

        // drawChild replaces this colour for each state. setColor also replaces alpha with the
        // colour's own top byte, so the 100 set here does not survive.
        mOverlayPaint = new Paint();
        mOverlayPaint.setAntiAlias(true);
        mOverlayPaint.setDither(true);
        mOverlayPaint.setColor(mAcceptColor);
        mOverlayPaint.setAlpha(100);

        mOtherPaint = new Paint();
        mOtherPaint.setColor(mSendingColor);
        mOtherPaint.setAntiAlias(true);

        // Style and colour are switched between fill and stroke on every dispatchDraw.
        mStatusPaint = new Paint();
        mStatusPaint.setColor(mStatusOnlineColor);
        mStatusPaint.setAntiAlias(true);
        mStatusPaint.setStyle(Paint.Style.FILL);

        mCountDownHelper = new CountDownHelper();
    }

    @Override
    protected void onFinishInflate() {
        // Child 0 must be the picture. The other three are found by id anywhere below this view.
        super.onFinishInflate();
        mContactImageView = getChildAt(0);
        mProgressBar = findViewById(mProgressBarId);
        mCountDownTextView = findViewById(mCountDownTextViewId);
        mActionImageView = findViewById(mActionImageViewId);

        // The animated property stays 0 from start to end. The listeners read the animated
        // fraction instead and map it to a ring radius.
        mObjectAnimator = ObjectAnimator.ofFloat(this, "ripple", 0, 0);
        // Each ripple cycle lasts 1000 ms and restarts until cancelled. The decelerate
        // interpolator makes the rings spread fast and then slow down.
        mObjectAnimator.setDuration(1000);
        mObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
        mObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mObjectAnimator.setInterpolator(new DecelerateInterpolator());
        mObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = animation.getAnimatedFraction();
                computeRadius(value);
                invalidate();
            }
        });

        // Cancel also ends an animator, so after reset the rings collapse to radius 0 and the view
        // redraws.
        mObjectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                computeRadius(0);
                invalidate();
            }
        });

        // Runs once for 1000 ms. With a 200 px picture, a fraction of 0.5 gives a disc radius of
        // 50 px.
        mCircleAnimator = ObjectAnimator.ofFloat(this, "circle", 0, 0);
        mCircleAnimator.setDuration(1000);
        mCircleAnimator.setRepeatCount(0);
        mCircleAnimator.setInterpolator(new DecelerateInterpolator());
        mCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = animation.getAnimatedFraction();
                // mContactImageView must already be measured; the disc grows from 0 to half its
                // width.
                mAnimateRadius = value * mContactImageView.getMeasuredWidth() / 2;
                invalidate();
            }
        });
        mCircleAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Restarting from a previous full-size disc begins from empty again.
                mAnimateRadius = 0;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again while FLASHING, as a list row may be, resumes its ripple.
        if (mCurrentState == State.FLASHING && !mObjectAnimator.isStarted()) {
            mObjectAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The ripple repeats until cancelled, so it stops with the view.
        if (mObjectAnimator != null) {
            mObjectAnimator.cancel();
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is measured, but only the picture sets this view's size; the parent's spec
        // sizes are used only for match-parent children.
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = 0;
        int measuredWidth = 0;

        int count = getChildCount();

        // The countdown text size is set before its child is measured, so its measured size
        // reflects it.
        if (mCountDownTextView != null) {
            setTextSize();
        }

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            if (null == lp) {
                lp = generateDefaultLayoutParams();
            }
            if (lp.width == LayoutParams.WRAP_CONTENT) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
            else if (lp.width == LayoutParams.MATCH_PARENT) {
                // should take all the possible space
                if (child instanceof ImageView) {
                    // special case for image view
                    child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
                }
                else {
                    child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                }
            }
            else {
                // A child with an explicit pixel width is measured at exactly lp.width by
                // lp.height.
                child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            }
            // Only the picture counts, padded for the rings. A 180x160 picture with 24 px padding
            // gives 204x184.
            if (child == mContactImageView) {
                measuredHeight = mContactImageView.getMeasuredHeight() + mPaddingForRings;
                measuredWidth = mContactImageView.getMeasuredWidth() + mPaddingForRings;
            }

        }
        // The larger side is used for both dimensions, so 204x184 becomes 204x204.
        if (measuredHeight > measuredWidth) {
            setMeasuredDimension(measuredHeight, measuredHeight);
        }
        else {
            setMeasuredDimension(measuredWidth, measuredWidth);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The picture is centred horizontally with its top at half the padding. The progress,
        // action and countdown children are centred in the whole view, and other children are not
        // laid out.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child == mContactImageView) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int childLeft = (getMeasuredWidth() - childWidth) / 2;
                int childTop = mPaddingForRings / 2;
                child.layout(childLeft,
                             childTop,
                             childLeft + childWidth,
                             childTop + childHeight);
                // The gradient is rebuilt only when the bounds change or on the first layout.
                if (changed || (null == mProgressStrokeGradient)) {
                    mProgressStrokeGradient = new LinearGradient((childLeft + childWidth) / 2,
                                                                 childTop,
                                                                 (childLeft + childWidth) / 2,
                                                                 (childTop + childHeight) / 2,
                                                                 Color.parseColor("#6d6d6d"),
                                                                 Color.parseColor("#1e1e1e"),
                                                                 Shader.TileMode.CLAMP);
                }
                mContactImageView = child;

                // Places the dot on a 45 degree line toward the top-right corner, pulled in by 3
                // dp. At 204 px and 320 dpi: X = 102 + (int)(102 * 0.7071) - 6 = 102 + 72 - 6 =
                // 168, and Y = 102 - 72 + 6 = 36.
                mStatusX = ((getWidth() / 2) + (int) ((getWidth() / 2) * cos45) - DpToPx(3));
                mStatusY = ((getHeight() / 2) - (int) ((getHeight() / 2) * cos45) + DpToPx(3));
            }
            else if (child == mProgressBar ||
                     child == mActionImageView ||
                     child == mCountDownTextView) {
                int childLeft = (getMeasuredWidth() - child.getMeasuredWidth()) / 2;
                int childTop = (getMeasuredHeight() - child.getMeasuredHeight()) / 2;
                child.layout(childLeft,
                             childTop,
                             childLeft + child.getMeasuredWidth(),
                             childTop + child.getMeasuredHeight());
            }
        }

        // One Path is reused across layouts; reset removes the previous circle before the new one
        // is added.
        if (mCircleImagePath == null) {
            mCircleImagePath = new Path();
        }
        mCircleImagePath.reset();
        int left = mContactImageView.getLeft();
        int top = mContactImageView.getTop();
        int right = mContactImageView.getRight();
        int bottom = mContactImageView.getBottom();
        // Uses the smaller half-side, so a picture that is not square gets the circle that fits
        // inside it.
        mCircleImagePath.addCircle((left + right) / 2,
                                   (top + bottom) / 2,
                                   Math.min((right - left) / 2, (bottom - top) / 2),
                                   Path.Direction.CW);

    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Draws a state background just before the matching child, then returns super so the child
        // is painted on top; the child order decides the layering.
        if (child == mProgressBar) {
            // While connecting, a grey disc the size of the picture sits under the progress child.
            if (mCurrentState == State.CONNECTING) {
                mOtherPaint.setAlpha(200);
                canvas.drawCircle(getWidth() / 2,
                                  getHeight() / 2,
                                  mContactImageView.getMeasuredWidth() / 2,
                                  mOtherPaint);
            }
        }
        else if (child == mCountDownTextView) {
            // The countdown gets a grey disc and ripple rings only while FLASHING, the only state
            // in which the ripple animator runs.
            if (mCurrentState == State.FLASHING) {
                mOtherPaint.setAlpha(200);
                canvas.drawCircle(getWidth() / 2,
                                  getHeight() / 2,
                                  mContactImageView.getMeasuredWidth() / 2,
                                  mOtherPaint);
                // Five rings, width/10 apart, start at mCircleRadius and fade linearly to alpha 0
                // at half the width; rings past that size are skipped. Width 200 with
                // mCircleRadius 30 gives rings at 30, 50, 70 and 90 with alpha 178, 127, 76 and
                // 25, and 110 is skipped.
                int rippleDivSize = mContactImageView.getMeasuredWidth() / 10;
                final int maxSize = mContactImageView.getMeasuredWidth() / 2;
                float rippleSize = mCircleRadius;
                float alpha = 255 - 255 * rippleSize / maxSize;
                mCirclePaint.setAlpha((int) alpha);
                // The vertical centre is the picture's centre as placed by onLayout (padding/2 +
                // height/2), not the view's centre.
                canvas.drawCircle(getMeasuredWidth() / 2,
                                  (mPaddingForRings / 2) + mContactImageView.getMeasuredHeight() / 2,
                                  rippleSize, mCirclePaint);
                rippleSize = mCircleRadius + rippleDivSize;
                alpha = 255 - 255 * rippleSize / maxSize;
                mCirclePaint.setAlpha((int) alpha);
                if (rippleSize <= maxSize) {
                    canvas.drawCircle(getMeasuredWidth() / 2,
                                      (mPaddingForRings / 2) + mContactImageView.getMeasuredHeight() / 2,
                                      rippleSize, mCirclePaint);
                }
                rippleSize = mCircleRadius + rippleDivSize * 2;
                alpha = 255 - 255 * rippleSize / maxSize;
                mCirclePaint.setAlpha((int) alpha);
                if (rippleSize <= maxSize) {
                    canvas.drawCircle(getMeasuredWidth() / 2,
                                      (mPaddingForRings / 2) + mContactImageView.getMeasuredHeight() / 2,
                                      rippleSize, mCirclePaint);
                }
                rippleSize = mCircleRadius + rippleDivSize * 3;
                alpha = 255 - 255 * rippleSize / maxSize;
                mCirclePaint.setAlpha((int) alpha);
                if (rippleSize <= maxSize) {
                    canvas.drawCircle(getMeasuredWidth() / 2,
                                      (mPaddingForRings / 2) + mContactImageView.getMeasuredHeight() / 2,
                                      rippleSize, mCirclePaint);
                }
                rippleSize = mCircleRadius + rippleDivSize * 4;
                alpha = 255 - 255 * rippleSize / maxSize;
                mCirclePaint.setAlpha((int) alpha);
                if (rippleSize <= maxSize) {
                    canvas.drawCircle(getMeasuredWidth() / 2,
                                      (mPaddingForRings / 2) + mContactImageView.getMeasuredHeight() / 2,
                                      rippleSize, mCirclePaint);
                }
            }
        }
        else if (child == mActionImageView) {
            // The tinted disc is drawn in every state except IDLE. States that getColorForState
            // maps to transparent, such as CONNECTING and FLASHING, draw nothing visible.
            final int maxRadius = mContactImageView.getMeasuredWidth() / 2;
            if (!mAnimate) {
                // Without animation the disc jumps to full size.
                mAnimateRadius = maxRadius;
            }
            if (mCurrentState != State.IDLE) {
                mOverlayPaint.setColor(State.getColorForState(mCurrentState));
                // The icon is made fully opaque once the disc has reached its full radius.
                if (mAnimateRadius >= maxRadius) {
                    mActionImageView.setAlpha(1);
                }
                if (mAnimateRadius > maxRadius) {
                    mAnimateRadius = maxRadius;
                }
                canvas.drawCircle(getWidth() / 2,
                                  getHeight() / 2,
                                  mAnimateRadius,
                                  mOverlayPaint);
            }

        }
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * 1/sqrt(2), about 0.7071, used for the 45 degree status dot position.
     */
    private static final double cos45 = 1 / Math.sqrt(2);

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Runs after the children are drawn, so the dot sits above them.
        super.dispatchDraw(canvas);
        if (mDrawOnlineStatus) {
            if (mIsOnline) {
                mStatusPaint.setColor(mStatusOnlineColor);
            }
            else {
                mStatusPaint.setColor(mStatusOfflineColor);
            }
            mStatusPaint.setStyle(Paint.Style.FILL);
            // The fill and the white stroke share one radius, so the border straddles the dot's
            // edge; a 20 px radius with a 6 px stroke covers 17 to 23 px.
            canvas.drawCircle(mStatusX, mStatusY, (float) (mContactImageView.getWidth()*STATUS_SIZE), mStatusPaint);
            mStatusPaint.setColor(Color.WHITE);
            mStatusPaint.setStyle(Paint.Style.STROKE);
            mStatusPaint.setStrokeWidth((float)((mContactImageView.getWidth()*STATUS_SIZE)*STATUS_BORDER_SIZE));
            canvas.drawCircle(mStatusX, mStatusY, (float) (mContactImageView.getWidth()*STATUS_SIZE), mStatusPaint);
        }
    }

    /**
     * Scales a 90 dp base by a factor chosen for each exact density bucket; any other density,
     * such as xxxhdpi, uses 0.1. At 240 dpi: 135 px * 0.3 = 40.5. TextView.setTextSize(float)
     * reads the value in sp units.
     */
    private float getDefaultTextSize() {
        float textSize;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                textSize = DpToPx(90) * 0.5f;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                textSize = DpToPx(90) * 0.45f;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                textSize = DpToPx(90) * 0.3f;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                textSize = DpToPx(90) * 0.25f;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                textSize = DpToPx(90) * 0.15f;
                break;
            default:
                textSize = DpToPx(90) * 0.1F;
                break;
        }
        return textSize;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dims the picture to half while pressed and restores it on release or cancel; other
        // actions such as moves leave the alpha unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mContactImageView.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mContactImageView.setAlpha(1f);
                break;
        }
        // Whether the rest of the gesture arrives here depends on what super returns.
        return super.onTouchEvent(event);
    }

    private void setTextSize() {
        ((TextView) mCountDownTextView).setTextSize(getDefaultTextSize());
    }


    private void showAction(int state) {
        changeDrawable(state);
    }

    private void setWaiting(boolean waiting) {
        if (mAccepted) {
            mAccepted = false;
        }
        this.mWaiting = waiting;
        invalidate();
    }

    private void setAccepted(boolean accepted) {
        if (mWaiting) {
            mWaiting = false;
        }
        this.mAccepted = accepted;
        invalidate();
    }

    private void changeDrawable(int state) {
        ((ImageView) mActionImageView).setImageResource(State.getDrawableForState(state));
    }

    private void reset() {
        // Cancelling the ripple also runs its end listener, which resets mCircleRadius to 0.
        mTimer.cancel();
        mObjectAnimator.cancel();
    }

    private void setCurrentState(int currentState) {
        this.mCurrentState = currentState;
    }

    private void showActionDrawable(boolean state) {
        if (state) {
            mActionImageView.setVisibility(View.VISIBLE);
        }
        else {
            mActionImageView.setVisibility(View.GONE);
        }
    }

    private void showCountDownText(boolean state) {
        if (state) {
            mCountDownTextView.setVisibility(View.VISIBLE);
        }
        else {
            mCountDownTextView.setVisibility(View.GONE);
        }
    }

    private int DpToPx(float dp) {
        final Resources resources = getContext().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies dp by dpi/160 and truncates. 3 dp is 9 px at 480 dpi; at 213 dpi it gives
        // 3.99, which truncates to 3.
        final float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    private void computeRadius(float interpolatedTime) {
        // Maps a fraction from 0 to 1 onto a radius from 0 to half the picture width, for example
        // 0.4 on 200 px gives 40.
        mCircleRadius = (interpolatedTime * mContactImageView.getMeasuredWidth()) / 2;
    }

    private void setCountDownText(int sec) {
        // Ticks are ignored unless FLASHING, so a late tick after a state change has no effect.
        if (mCurrentState == State.FLASHING) {
            ((TextView) mCountDownTextView).setText("" + sec);
            if (sec == 0) {
                // At zero the view moves to ACCEPTED_IN_TIME, which stops the ripple and hides the
                // countdown.
                switchToState(State.ACCEPTED_IN_TIME);
            }
        }
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void switchToState(int state) {
        // The timer and the ripple are stopped before anything else. The state is stored before
        // the visibility changes so the next draw already sees it.
        reset();
        setCurrentState(state);
        // An unknown value is still stored as the state but changes no visibility.
        switch (state) {
            case State.IDLE:
                setWaiting(false);
                showProgressBar(false);
                showCountDownText(false);
                showActionDrawable(false);
                break;

            case State.CONNECTING:
                setWaiting(true);
                showProgressBar(true);
                showCountDownText(false);
                showActionDrawable(false);
                break;

            case State.FLASHING:
                setWaiting(true);
                showProgressBar(false);
                showCountDownText(true);
                showActionDrawable(false);
                // The ripple runs only in this state; the next switch cancels it through reset.
                mObjectAnimator.start();
                ((TextView) mCountDownTextView).setText("");
                break;
            // The constant is private, so only code in this class can name it. getColorForState
            // gives it a transparent overlay.
            case State.ACCEPTED_IN_TIME:
                setAccepted(true);
                showProgressBar(false);
                showCountDownText(false);
                showActionDrawable(false);
                break;
            // Result states hide the progress and countdown children, show the icon for the state,
            // and grow the tinted disc when animation is on.
            case State.BUSY:
            case State.ACCEPT:
                showProgressBar(false);
                showCountDownText(false);
                showActionDrawable(true);
                showAction(state);
                if (mAnimate) {
                    mCircleAnimator.start();
                }
                break;
            case State.REJECT:
                showProgressBar(false);
                showCountDownText(false);
                showActionDrawable(true);
                showAction(state);
                if (mAnimate) {
                    mCircleAnimator.start();
                }
                break;
            case State.MSG:
                showProgressBar(false);
                showCountDownText(false);
                showActionDrawable(true);
                showAction(state);
                if (mAnimate) {
                    mCircleAnimator.start();
                }
                break;
            case State.LOCATION:
                showProgressBar(false);
                showCountDownText(false);
                showActionDrawable(true);
                showAction(state);
                if (mAnimate) {
                    mCircleAnimator.start();
                }
                break;
            case State.CALL:
                showProgressBar(false);
                showCountDownText(false);
                showActionDrawable(true);
                showAction(state);
                if (mAnimate) {
                    mCircleAnimator.start();
                }
                break;
            case State.MISSED:
                showProgressBar(false);
                showCountDownText(false);
                showActionDrawable(true);
                showAction(state);
                if (mAnimate) {
                    mCircleAnimator.start();
                }
                break;
            case State.PHOTO:
                showProgressBar(false);
                showCountDownText(false);
                showActionDrawable(true);
                showAction(state);
                if (mAnimate) {
                    mCircleAnimator.start();
                }
                break;
            // FAILED gets the failure tint from getColorForState and the ic_unsuccessful icon
            // through the default in getDrawableForState.
            case State.FAILED:
                showProgressBar(false);
                showCountDownText(false);
                if (mAnimate) {
                    mCircleAnimator.start();
                }
                showActionDrawable(true);
                showAction(state);
                if (mAnimate) {
                    mCircleAnimator.start();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Affects later state switches and the next draw of the overlay, not a disc already on screen.
     */
    public void setAnimate(boolean animate) {
        mAnimate = animate;
    }

    public void showProgressBar(boolean state) {
        if (state) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public CircleImageView getContactImageView() {
        // Throws ClassCastException if the first child is not a CircleImageView.
        return (CircleImageView) mContactImageView;
    }

    /**
     * Plain int codes for the view's states, with lookups for each state's icon and overlay tint.
     */
    public static class State {
        public static final int IDLE = 0;
        public static final int CONNECTING = 1;
        public static final int FLASHING = 2;
        public static final int ACCEPT = 3;
        public static final int REJECT = 4;
        public static final int MSG = 5;
        public static final int LOCATION = 6;
        public static final int CALL = 7;
        public static final int MISSED = 8;
        public static final int PHOTO = 9;
        public static final int BUSY = 10;
        public static final int FAILED = 11;
        private static final int ACCEPTED_IN_TIME = 12;

        /**
         * States without a case, such as IDLE and FAILED, fall back to ic_unsuccessful.
         */
        public static int getDrawableForState(int state) {
            int resId = R.drawable.ic_unsuccessful;
            switch (state) {
                case ACCEPT:
                    resId = R.drawable.ic_accept;
                    break;
                case REJECT:
                    resId = R.drawable.ic_decline;
                    break;
                case MSG:
                    resId = R.drawable.ic_message;
                    break;
                case LOCATION:
                    resId = R.drawable.ic_state_location;
                    break;
                case CALL:
                    resId = R.drawable.ic_state_call;
                    break;
                case MISSED:
                    resId = R.drawable.ic_state_missed;
                    break;
                case PHOTO:
                    resId = R.drawable.ic_state_camera;
                    break;
                case BUSY:
                    resId = R.drawable.ic_state_busy;
                    break;
            }
            return resId;
        }

        public static int getColorForState(int state) {
            // The starting value is replaced in every branch. Some states share a tint: REJECT and
            // BUSY, ACCEPT and CALL, and MSG, LOCATION and PHOTO.
            int color = mAcceptColor;
            switch (state) {
                case FAILED:
                    color = mSendFailedColor;
                    break;
                case ACCEPT:
                    color = mAcceptColor;
                    break;
                case REJECT:
                    color = mRejectColor;
                    break;
                case BUSY:
                    color = mRejectColor;
                    break;
                case MISSED:
                    color = mMissedColor;
                    break;
                case MSG:
                    color = mIncomingMessageColor;
                    break;
                case LOCATION:
                    color = mIncomingMessageColor;
                    break;
                case CALL:
                    color = mAcceptColor;
                    break;
                case PHOTO:
                    color = mIncomingMessageColor;
                    break;
                default:
                    // Fully transparent, so IDLE, CONNECTING, FLASHING, ACCEPTED_IN_TIME and
                    // unknown codes draw no visible disc.
                    color = Color.parseColor("#00FFFFFF");
                    break;
            }
            return color;
        }
    }

    /**
     * Bound to one ContactItem and handed out by getCountDownHelper. Ticks and state switches
     * touch views, so callers must run on the UI thread.
     */
    class CountDownHelper implements ICountDownHelper {
        @Override
        public void setCountDown(int sec) {
            setCountDownText(sec);
        }

        @Override
        public void setFlashId(String flashId) {
            ContactItem.this.mFlashId = flashId;
        }

        @Override
        public String getFlashId() {
            return ContactItem.this.mFlashId;
        }

        @Override
        public int getCurrentState() {
            return ContactItem.this.mCurrentState;
        }

        @Override
        public void switchToState(int state) {
            ContactItem.this.switchToState(state);
        }
    }

    /**
     * Sets contact image of contact item.
     * Assuming that the contact image view should be 1st child.
     *
     * @param photoUri uri of the image.
     */
    public void setContactImageView(Uri photoUri) {
        // Does nothing before inflation finishes, and assumes the picture child is an ImageView.
        if (mContactImageView != null) {
            ((ImageView) mContactImageView).setImageURI(photoUri);
        }
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    public void setOnlineState(boolean isOnline) {
        // Redraws only when the value actually changes.
        if (mIsOnline != isOnline) {
            mIsOnline = isOnline;
            invalidate();
        }
    }

    public void setDrawOnlineStatus(boolean draw) {
        // Always redraws, even if the value is unchanged.
        mDrawOnlineStatus = draw;
        invalidate();
    }

    public ICountDownHelper getCountDownHelper() {
        // Returns the same helper instance on every call.
        return mCountDownHelper;
    }
}
