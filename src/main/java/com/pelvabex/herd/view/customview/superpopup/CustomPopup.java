/*
 * A full-size container that holds one ScrollView child, centers it, and swings it in with a
 * rotation on the first layout where the child has a nonzero size. A vertical drag that starts
 * inside the popup's rect moves it. On release it either slides off the bottom or snaps back to
 * its resting top. An outside touch can swing it away, and each dismissal notifies PopupListener.
 * TOP, MIN_SCROLL_DISTANCE and mPopupRect are set by the show animation and read by the touch
 * code. setSize and setContentView clear mInitialized so that the next layout shows the popup
 * again.
 */
package com.pelvabex.herd.view.customview.superpopup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ScrollView;

import com.pelvabex.herd.constants.L;

public class CustomPopup extends ViewGroup {
    /**
     * Duration in milliseconds of the slide-out to the right.
     */
    private static final int ANIM_DURATION = 150;

    private static final int MIN_WIDTH = 200;
    private static final int MIN_HEIGHT = 200;
    /**
     * Upper bound in milliseconds for every duration from getDurationForVelocity.
     */
    private static final int MAX_SETTLE_DURATION = 100;
    private final static int MIN_FLING_DISTANCE = 300;
    /**
     * Set when the show swing ends, to the popup's resting y plus a quarter of its height: top
     * 300 and height 400 give 400.
     */
    private int MIN_SCROLL_DISTANCE = 0;
    /**
     * The only child, a ScrollView built in init; caller content goes inside it through
     * setContentView.
     */
    ViewGroup mPopupWindow;
    /**
     * Lets onLayout run show() once per size or content change.
     */
    private boolean mInitialized = false;
    private int WIDTH = MIN_WIDTH;
    private int HEIGHT = MIN_HEIGHT;
    /**
     * Resting y of the popup, set by the delayed show runnable; snap-back animates to it and the
     * drag code clamps against it.
     */
    private int TOP = 0;
    /**
     * True once a mostly vertical scroll has begun inside mPopupRect; every down event clears it.
     */
    private boolean mYScrolled = false;
    /**
     * Popup y after the latest drag step, compared with MIN_SCROLL_DISTANCE on release.
     */
    private float mCurrentPosition = 0;
    private VelocityTracker mVelocityTracker;
    private boolean mDismissOnOutsideTouch = false;
    private boolean mOutsideTouchable = false;
    private boolean mInflated = false;
    /**
     * Child bounds from its layout left, top, right and bottom, which setY translation does not
     * change; computeRect refreshes it.
     */
    private Rect mPopupRect = new Rect();
    PopupListener mPopupListener;

    private GestureDetector mGestureDetector;

    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            mYScrolled = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is the previous y minus the current y, so it is positive when the finger
            // moves up, and movePopup(-distanceY) makes the popup follow the finger.
            if (mYScrolled && Math.abs(distanceY) > Math.abs(distanceX)) {
                if (Math.abs(mPopupWindow.getY()) <= TOP) {
                    if (distanceY > 0) {
                        float deltaY;
                        // With TOP 300 and y 290, an upward step of 20 reaches 310, which is not
                        // below TOP, so deltaY is 290 - 300 = -10; from y 250 the same step
                        // reaches 270 and deltaY is -20.
                        if (mPopupWindow.getY() + distanceY < TOP) {
                            deltaY = -distanceY;
                        } else {
                            deltaY = mPopupWindow.getY() - TOP;
                        }
                        movePopup(deltaY, false);
                    } else {
                        movePopup(-distanceY, false);
                    }
                } else {
                    movePopup(-distanceY, false);
                }
            }
            // Dragging is armed only when the gesture's down point lies inside the popup; the step
            // that arms it does not move the popup, because the move block above has already run.
            if (!mYScrolled && Math.abs(distanceY) > Math.abs(distanceX)) {
                if (mPopupRect != null && e1 != null) {
                    if (mPopupRect.contains((int) e1.getX(), (int) e1.getY())) {
                        mYScrolled = true;
                    }
                }
            }
            return true;
        }
    };

    public CustomPopup(Context context) {
        super(context);
        init(0, 0, null);
    }

    public CustomPopup(Context context, int width, int height) {
        super(context);
        WIDTH = width;
        HEIGHT = height;

        init(WIDTH, HEIGHT, null);
    }

    public CustomPopup(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(0, 0, attrs);
    }

    public CustomPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(0, 0, attrs);
    }

    private void init(int width, int height, AttributeSet attrs) {
        if (width > 0 && height > 0) {
            setSize(WIDTH, HEIGHT);
        } else {
            // With no explicit size, WIDTH and HEIGHT start at the screen's pixel size.
            setMinSize(getMinWidth(), getMinHeight());
        }
        // A ViewGroup skips drawing by default; this turns drawing on.
        setWillNotDraw(false);
        mVelocityTracker = VelocityTracker.obtain();
        mPopupWindow = new ScrollView(getContext());
        // 15 dp becomes pixels for the current density, e.g. 45 px at 480 dpi.
        int padding = convertDpToPixel(15);
        mPopupWindow.setPadding(padding, padding, padding, padding);

        // Clears any children so the ScrollView is the only child that onLayout centers.
        removeAllViews();
        addView(mPopupWindow);

        mInflated = attrs != null;

        // The detector is fed from both onInterceptTouchEvent and onTouchEvent, so drags that
        // start over content are seen too.
        mGestureDetector = new GestureDetector(getContext(), mSimpleOnGestureListener);
    }

    /**
     * This view always takes the size its parent offers. The child is measured against WIDTH and
     * HEIGHT: as a bound (AT_MOST) when its layout height is MATCH_PARENT or WRAP_CONTENT, which
     * are negative, and as an exact size otherwise.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (mPopupWindow != null) {
            ViewGroup.LayoutParams lp = mPopupWindow.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            int lpHeight = lp.height;
            // Negative sizes are passed through setSize, which puts them on the child's layout
            // params and clears mInitialized.
            if (WIDTH < 0 || HEIGHT < 0) {
                setSize(WIDTH, HEIGHT);
            }

            if (lpHeight < 0) {
                measureChild(mPopupWindow, MeasureSpec.makeMeasureSpec(WIDTH, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(HEIGHT, MeasureSpec.AT_MOST));
            } else {
                mPopupWindow.measure(MeasureSpec.makeMeasureSpec(WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(HEIGHT, MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    private int convertDpToPixel(float dp) {
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Pixels are dp times densityDpi/160, truncated: 15 dp at 320 dpi is 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    private int getMinWidth() {
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.widthPixels;
    }

    private int getMinHeight() {
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.heightPixels;
    }

    private int convertPixelsToDp(float px) {
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return (int) dp;
    }

    public void dismissPopup() {
        dismiss(true);
    }

    private void computeRect() {
        mPopupRect.set(mPopupWindow.getLeft(), mPopupWindow.getTop(), mPopupWindow.getRight(), mPopupWindow.getBottom());
    }

    public void setOutsideTouchable(boolean outsideTouchable) {
        mOutsideTouchable = outsideTouchable;
    }

    public void setDismissOnOutsideTouch(boolean dismiss) {
        mDismissOnOutsideTouch = dismiss;
    }

    /**
     * Centers each child: in 1080x1920 a 900x600 child gets left 90 and top 660. On the first pass
     * where the child has a size, it hides the child and schedules show().
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v != null) {
                int vLeft = (getMeasuredWidth() - v.getMeasuredWidth()) / 2;
                int vTop = (getMeasuredHeight() - v.getMeasuredHeight()) / 2;
                v.layout(vLeft, vTop, vLeft + v.getMeasuredWidth(), vTop + v.getMeasuredHeight());
            }
        }
        if (mPopupWindow.getMeasuredWidth() != 0 && mPopupWindow.getMeasuredHeight() != 0 && !mInitialized) {

            mInitialized = true;
            mPopupWindow.setVisibility(INVISIBLE);

            show();
            computeRect();

        }
    }

    /**
     * Clamps to this view's measured size less a margin once it has been measured: height 2000 in
     * a 1920 view becomes 1860, and width 1200 in a 1080 view becomes 1040. Before the first
     * measure no clamping happens. Clearing mInitialized makes the next layout show the popup
     * again.
     */
    public void setSize(int width, int height) {

        if (height > getMeasuredHeight() && getMeasuredHeight() > 0) {
            height = getMeasuredHeight() - 60;

        }
        if (width > getMeasuredWidth() && getMeasuredWidth() > 0) {
            width = getMeasuredWidth() - 40;
        }
        WIDTH = width;
        HEIGHT = height;
        mInitialized = false;
        mPopupWindow.setLayoutParams(new LayoutParams(width, height));

        requestLayout();
    }

    private void setMinSize(int width, int height) {
        WIDTH = width;
        HEIGHT = height;
    }

    /**
     * After 500 ms it parks the popup above the view at y = -height and makes it visible. It then
     * computes the centered top, (1920 - 600) / 2 = 660, starts the swing-in to it, and stores
     * that value in TOP.
     */
    public void show() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                mPopupWindow.setY(-getMeasuredHeight());
                mPopupWindow.setVisibility(VISIBLE);
                int top = (getMeasuredHeight() - mPopupWindow.getMeasuredHeight()) / 2;
                rotateView(top);
                TOP = top;
            }
        }, 500);
    }

    /**
     * Move events go to the velocity tracker in pixels per second. On up, a popup dragged below
     * MIN_SCROLL_DISTANCE slides off downward; otherwise it animates back to TOP. Returns true
     * only for move and up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = false;
        mGestureDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        if (mVelocityTracker == null) {

            mVelocityTracker = VelocityTracker.obtain();

        }
        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:

                final VelocityTracker velocityTracker = mVelocityTracker;

                velocityTracker.addMovement(event);

                velocityTracker.computeCurrentVelocity(1000);

                handled = true;

                break;

            case MotionEvent.ACTION_UP:

                if (mCurrentPosition > MIN_SCROLL_DISTANCE) {
                    dismiss(false);
                } else {

                    ViewPropertyAnimator viewPropertyAnimator = mPopupWindow.animate()
                            .setInterpolator(new AccelerateInterpolator())
                            .setDuration(getDurationForVelocity());

                    viewPropertyAnimator.y(TOP).start();

                    mCurrentPosition = mPopupWindow.getY();
                }

                handled = true;

                break;

            default:
                handled = false;
                break;

        }
        return handled;
    }

    /**
     * An outside touch does something only when mOutsideTouchable is set: it logs, and if
     * mDismissOnOutsideTouch is also set it swings the popup up and away. Inside the rect, the
     * stream is taken from the ScrollView once mYScrolled is set, so the drag moves the popup
     * instead of scrolling its content.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        if (this.isEnabled()) {
            mGestureDetector.onTouchEvent(ev);
            super.onInterceptTouchEvent(ev);
            if (!mPopupRect.contains((int) ev.getX(), (int) ev.getY()) && mOutsideTouchable) {
                L.d("Popup", "outisde");
                if (mDismissOnOutsideTouch) {
                    rotateView(-getMeasuredHeight(), false);
                }
            } else if (mPopupRect.contains((int) ev.getX(), (int) ev.getY())) {
                L.d("Popup", "inside");
                if (mYScrolled) {
                    intercept = true;
                }
            }
        }
        return intercept;
    }

    public int getPopUpWindowBottom() {
        return mPopupWindow.getBottom();
    }

    /**
     * A zero-length animator applies yBy at once, and the new y is kept in mCurrentPosition for
     * the release check.
     */
    private void movePopup(float deltaY, boolean rotate) {

        ViewPropertyAnimator viewPropertyAnimator = mPopupWindow.animate()
                .setInterpolator(new LinearInterpolator())
                .setDuration(0);

        viewPropertyAnimator.yBy(deltaY).start();
        mCurrentPosition = mPopupWindow.getY();
    }

    /**
     * RotateAnimation changes only how the child is drawn, about a pivot at the horizontal center
     * and one child height above the top; setY moves the child itself. Showing turns from 90 to 0
     * degrees with an overshoot and, at its end, sets the rect and MIN_SCROLL_DISTANCE. Hiding
     * turns from 0 to 90 degrees, and at its end it moves the child to top and notifies the
     * listener without removing the child.
     */
    private void rotateView(final int top, boolean show) {

        if (show) {

            final RotateAnimation rotateAnimation = new RotateAnimation(90, 0, RotateAnimation.ABSOLUTE, getMeasuredWidth() / 2, RotateAnimation.ABSOLUTE, -mPopupWindow.getMeasuredHeight());

            rotateAnimation.setDuration(400);

            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    mPopupWindow.setVisibility(VISIBLE);
                    mPopupWindow.setY(top);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    rotateAnimation.setAnimationListener(null);

                    mPopupWindow.setY(top);
                    computeRect();
                    MIN_SCROLL_DISTANCE = (int) (mPopupWindow.getY() + (mPopupWindow.getHeight() / 4));
                }
            });

            rotateAnimation.setFillEnabled(true);
            // Fill-after keeps the last rotation frame drawn once the animation stops.
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new PopupOvershootInterpolator());
            mPopupWindow.startAnimation(rotateAnimation);
        } else {

            final RotateAnimation rotateAnimation = new RotateAnimation(0, 90, RotateAnimation.ABSOLUTE, getMeasuredWidth() / 2, RotateAnimation.ABSOLUTE, -mPopupWindow.getMeasuredHeight());

            rotateAnimation.setDuration(400);

            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPopupWindow.setY(top);
                    computeRect();
                    onDismiss();

                    rotateAnimation.setAnimationListener(null);

                }
            });

            rotateAnimation.setFillEnabled(true);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            mPopupWindow.startAnimation(rotateAnimation);
        }

    }

    private void rotateView(final int top) {
        rotateView(top, true);
    }

    /**
     * A ScrollView accepts a single child, so the old content is removed first; mInitialized is
     * cleared so the next layout shows the popup again.
     */
    public void setContentView(View view) {
        if (mPopupWindow != null) {
            mInitialized = false;
            mPopupWindow.removeAllViews();
            mPopupWindow.addView(view);
            requestLayout();
        }
    }

    /**
     * dy is the distance from y 0 to the popup's y and is only computed above Honeycomb. With
     * height 1920, y 660 and a speed of 2000 px/s: ratio 0.344, distance about 889, 4 *
     * round(444.7) = 1780, which is capped to 100. At zero speed, (0.344 + 100) * 100 = 10034,
     * also capped to 100.
     */
    private int getDurationForVelocity() {
        float currentY = 0;
        float yVelocity = mVelocityTracker.getYVelocity();

        final int height = getHeight();

        float dy = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            dy = currentY - mPopupWindow.getY();
        }
        final int halfHeight = height / 2;
        final float distanceRatio = Math.min(1.f, 1.f * Math.abs(dy) / height);
        final float distance = halfHeight + halfHeight * distanceInfluenceForSnapDuration(distanceRatio);

        int duration;

        yVelocity = Math.abs(yVelocity);

        if (yVelocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs(distance / yVelocity));
        } else {
            final float pageDelta = Math.abs(dy) / height;
            duration = (int) ((pageDelta + 100) * 100);
        }
        duration = Math.min(duration, MAX_SETTLE_DURATION);
        if (duration < 0) {
            duration = 0;
        }

        return duration;
    }

    /**
     * Maps a ratio from 0 to 1 onto sine over about ±0.236 rad, so the result stays within about
     * ±0.234 and the snap distance within about 0.38 to 0.62 of the height.
     */
    float distanceInfluenceForSnapDuration(float ratio) {
        ratio -= 0.5f; // center the values about 0.
        ratio *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(ratio);
    }

    public void setPopupListener(PopupListener popupListener) {
        mPopupListener = popupListener;
    }

    /**
     * With toRight set (from dismissPopup), the popup slides to x equal to twice the width with an
     * anticipate curve over ANIM_DURATION. Otherwise it slides linearly to y equal to the view
     * height over the velocity-based duration. Either way it is then removed and the listener is
     * told.
     */
    private void dismiss(boolean toRight) {

        if (toRight) {
            ViewPropertyAnimator viewPropertyAnimator = mPopupWindow.animate()
                    .setInterpolator(new PopupAnticipateInterpolator())
                    .setDuration(ANIM_DURATION).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // ViewPropertyAnimator keeps a listener for later animations of the
                            // same view, so it is cleared before removal.
                            mPopupWindow.animate().setListener(null);

                            removeView(mPopupWindow);

                            onDismiss();
                        }
                    });

            viewPropertyAnimator.x(getMeasuredWidth() * 2).start();
        } else {

            ViewPropertyAnimator viewPropertyAnimator = mPopupWindow.animate()
                    .setInterpolator(new LinearInterpolator())
                    .setDuration(getDurationForVelocity())
                    .setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mPopupWindow.animate().setListener(null);

                            removeView(mPopupWindow);

                            onDismiss();
                        }
                    });

            viewPropertyAnimator.y(getHeight()).start();

            mCurrentPosition = mPopupWindow.getTranslationY();

        }
    }

    private void scaleIt() {

        ViewPropertyAnimator viewPropertyAnimator = mPopupWindow.animate()
                .setInterpolator(new PopupAnticipateInterpolator())
                .setDuration(ANIM_DURATION).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        removeView(mPopupWindow);

                        onDismiss();
                    }
                });

        viewPropertyAnimator.x(getMeasuredWidth() * 2).start();
    }

    /**
     * Forwards to the listener when one is set; both slide-outs and the outside-touch swing call
     * it.
     */
    private void onDismiss() {
        if (mPopupListener != null) {
            mPopupListener.onDismiss();
        }
    }

    /**
     * Callback for when the popup has been dismissed.
     */
    public interface PopupListener {
        void onDismiss();
    }
}
