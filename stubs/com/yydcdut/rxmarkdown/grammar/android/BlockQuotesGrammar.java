// Stand-in for the RxMarkdown library (not served): "> quoted" lines (">> " nests), with a bar in the
// block quotes colour.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.style.QuoteSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class BlockQuotesGrammar extends AbsGrammar {
    public BlockQuotesGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "^>[ \\t]?([^\\n]*)$");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        int start = matcher.start();
        keep(ssb, matcher, 1, "", new QuoteSpan(mRxMDConfiguration.getBlockQuotesColor()));
        return start;
    }
}
