/*
 * Styles a Button when it is built: a phone icon tinted white goes at the start, with a selector
 * background and white text. Each constructor calls init after super, so these settings replace
 * any set by XML attributes.
 */
package com.pelvabex.herd.view.customview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelvabex.herd.R;

public class DigitsButton extends Button {
    public DigitsButton(Context context) {
        super(context);
        init();
    }

    public DigitsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DigitsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout editor preview gets a plain Button with none of this styling.
        if (isInEditMode()) {
            return;
        }
        final Drawable phone = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_signin_phone, null);
        // SRC_ATOP paints white over the icon's opaque pixels and keeps its alpha; a null drawable
        // is still passed on, leaving the start slot empty.
        if (phone != null) {
            phone.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white, null), PorterDuff.Mode.SRC_ATOP);
        }
        setCompoundDrawablesWithIntrinsicBounds(phone, null, null, null);
        setBackgroundResource(R.drawable.digits_button_selector);
        setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
    }
}
