// Stand-in for the RxMarkdown library (not served): **bold** or __bold__ (not inside a word).
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class BoldGrammar extends AbsGrammar {
    public BoldGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "\\*\\*(?=\\S)([^\\n]+?)(?<=\\S)\\*\\*|(?<!\\w)__(?=\\S)([^\\n]+?)(?<=\\S)__(?!\\w)");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        return keep(ssb, matcher, matcher.start(1) >= 0 ? 1 : 2, "", new StyleSpan(Typeface.BOLD));
    }
}
