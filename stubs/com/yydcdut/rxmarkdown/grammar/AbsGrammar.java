// Stand-in for the RxMarkdown library (not served): a grammar found by a regular expression (line
// anchors match at every line); each match is rewritten in place. Code (monospace) is left alone.
package com.yydcdut.rxmarkdown.grammar;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TypefaceSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbsGrammar implements IGrammar {
    public static final String MONOSPACE = "monospace";

    protected final RxMDConfiguration mRxMDConfiguration;
    private final Pattern mPattern;

    protected AbsGrammar(@NonNull RxMDConfiguration rxMDConfiguration, @NonNull String regex) {
        mRxMDConfiguration = rxMDConfiguration;
        mPattern = Pattern.compile(regex, Pattern.MULTILINE | Pattern.UNIX_LINES);
    }

    @Override
    public boolean isMatch(@NonNull String text) {
        return mPattern.matcher(text).find();
    }

    @NonNull
    @Override
    public SpannableStringBuilder format(@NonNull SpannableStringBuilder ssb) {
        int from = 0;
        Matcher matcher = mPattern.matcher(ssb);
        while (from <= ssb.length() && matcher.find(from)) {
            if (isInCode(ssb, matcher.start()) || isInCode(ssb, matcher.end() - 1)) {
                from = matcher.start() + 1;
            } else {
                from = render(ssb, matcher);
            }
            matcher = mPattern.matcher(ssb);
        }
        return ssb;
    }

    /**
     * Rewrites one match of the text; answers where the search goes on. Read the match's groups
     * before changing the text.
     */
    protected abstract int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher);

    /**
     * Replaces the match by prefix + the text of group (that text keeps its spans), puts the spans
     * over the result and answers its end.
     */
    protected static int keep(SpannableStringBuilder ssb, Matcher matcher, int group, String prefix, Object... spans) {
        int start = matcher.start();
        int groupStart = matcher.start(group);
        int groupEnd = matcher.end(group);
        ssb.delete(groupEnd, matcher.end());
        ssb.delete(start, groupStart);
        if (prefix.length() > 0) {
            ssb.insert(start, prefix);
        }
        int end = start + prefix.length() + groupEnd - groupStart;
        if (end > start) {
            for (Object span : spans) {
                ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return end;
    }

    /** Whether the character at position is code (fenced or inline), which no grammar rewrites. */
    protected static boolean isInCode(Spanned text, int position) {
        for (TypefaceSpan span : text.getSpans(position, position + 1, TypefaceSpan.class)) {
            if (MONOSPACE.equals(span.getFamily())
                    && text.getSpanStart(span) <= position && position < text.getSpanEnd(span)) {
                return true;
            }
        }
        return false;
    }

    /** Density-independent pixels to pixels. */
    protected int dp(int value) {
        return Math.round(value * mRxMDConfiguration.getContext().getResources().getDisplayMetrics().density);
    }
}
