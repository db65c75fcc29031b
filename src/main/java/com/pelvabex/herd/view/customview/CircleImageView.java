package com.pelvabex.herd.view.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's round image view: the de.hdodenhof circle view under the app's own name, so layouts
 * and subclasses such as BouncingImageView refer to one place.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
