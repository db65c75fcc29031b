// Stand-in for the RxMarkdown library (not served): "[text]" alone on a line: the text centred.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Layout;
import android.text.style.AlignmentSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class CenterAlignGrammar extends AbsGrammar {
    public CenterAlignGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "^\\[(?!\\^)([^\\]\\n]+)\\]$");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        return keep(ssb, matcher, 1, "", new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER));
    }
}
