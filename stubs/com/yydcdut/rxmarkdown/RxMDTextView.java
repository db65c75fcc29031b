// Stand-in for the RxMarkdown library (not served): a TextView for rendered markdown; links in the
// text respond to taps.
package com.yydcdut.rxmarkdown;

import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class RxMDTextView extends TextView {
    public RxMDTextView(Context context) {
        super(context);
    }

    public RxMDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RxMDTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (getMovementMethod() == null && text instanceof Spanned
                && ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class).length > 0) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
