// Stand-in for the RxMarkdown library (not served): "- [x] task" lines: a ticked box, in the todo-done
// colour, the task struck through.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class TodoDoneGrammar extends AbsGrammar {
    public TodoDoneGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "^[ \\t]*[-*+][ \\t]+\\[[xX]\\][ \\t]+([^\\n]*)$");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        int length = matcher.end(1) - matcher.start(1);
        int end = keep(ssb, matcher, 1, "\u2611 ", new ForegroundColorSpan(mRxMDConfiguration.getTodoDoneColor()));
        if (length > 0) {
            ssb.setSpan(new StrikethroughSpan(), end - length, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return end;
    }
}
