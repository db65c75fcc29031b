// Stand-in for the RxMarkdown library (not served): ![alt](url "title"): the alt text shows in its
// place.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class ImageGrammar extends AbsGrammar {
    public ImageGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "!\\[([^\\]\\n]*)\\]\\(([^)\\s]+)(?:[ \\t]+\"[^\"\\n]*\")?\\)");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        return keep(ssb, matcher, 1, "");
    }
}
