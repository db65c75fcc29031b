// Stand-in for the RxMarkdown library (not served): "1. item" lines: the number kept, the line
// indented two spaces a level.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class OrderListGrammar extends AbsGrammar {
    public OrderListGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "^([ \\t]*)(\\d+)\\.[ \\t]+([^\\n]*)$");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        int level = (matcher.end(1) - matcher.start(1)) / 2;
        String number = matcher.group(2);
        return keep(ssb, matcher, 3, number + ". ", new LeadingMarginSpan.Standard(dp(8) + dp(16) * level));
    }
}
