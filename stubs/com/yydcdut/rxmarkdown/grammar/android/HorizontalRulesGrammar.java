// Stand-in for the RxMarkdown library (not served): "---", "***", "___" lines (three or more, spaces
// allowed): a rule across the line in the horizontal rules colour.
package com.yydcdut.rxmarkdown.grammar.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LineBackgroundSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class HorizontalRulesGrammar extends AbsGrammar {
    public HorizontalRulesGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "^[ \\t]*([-*_])(?:[ \\t]*\\1){2,}[ \\t]*$");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        int start = matcher.start();
        ssb.replace(start, matcher.end(), " ");
        ssb.setSpan(new RuleSpan(mRxMDConfiguration.getHorizontalRulesColor()), start, start + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return start + 1;
    }

    /** Draws a line across the middle of its line. */
    public static class RuleSpan implements LineBackgroundSpan {
        private final int mColor;

        public RuleSpan(int color) {
            mColor = color;
        }

        @Override
        public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                                   int bottom, CharSequence text, int start, int end, int lineNumber) {
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            paint.setColor(mColor);
            paint.setStyle(Paint.Style.FILL);
            float middle = (top + bottom) / 2f;
            canvas.drawRect(left, middle - 1, right, middle + 1, paint);
            paint.setColor(color);
            paint.setStyle(style);
        }
    }
}
