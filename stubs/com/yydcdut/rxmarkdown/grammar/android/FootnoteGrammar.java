// Stand-in for the RxMarkdown library (not served): "[^note]" footnote marks: the note name as a
// superscript.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class FootnoteGrammar extends AbsGrammar {
    public FootnoteGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "\\[\\^([^\\]\\n]+)\\]");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        return keep(ssb, matcher, 1, "", new SuperscriptSpan(), new RelativeSizeSpan(0.7f));
    }
}
