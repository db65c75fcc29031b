// Stand-in for the RxMarkdown library (not served): "- [ ] task" lines: a box, in the todo colour.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class TodoGrammar extends AbsGrammar {
    public TodoGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "^[ \\t]*[-*+][ \\t]+\\[ \\][ \\t]+([^\\n]*)$");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        return keep(ssb, matcher, 1, "\u2610 ", new ForegroundColorSpan(mRxMDConfiguration.getTodoColor()));
    }
}
