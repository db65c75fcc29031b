// Stand-in for the RxMarkdown library (not served): fenced code (lines between ``` lines): monospace
// on the code background.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.TypefaceSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class CodeGrammar extends AbsGrammar {
    public CodeGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "^```[^\\n]*\\n([\\s\\S]*?)\\n?(?<=\\n)```[ \\t]*$");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        return keep(ssb, matcher, 1, "", new TypefaceSpan(MONOSPACE),
                new BackgroundColorSpan(mRxMDConfiguration.getCodeBgColor()));
    }
}
