// Stand-in for the RxMarkdown library (not served): *italic* or _italic_ (not inside a word).
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class ItalicGrammar extends AbsGrammar {
    public ItalicGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "(?<!\\*)\\*(?=[^\\s*])([^*\\n]*?[^\\s*])\\*(?!\\*)|(?<!\\w)_(?=[^\\s_])([^_\\n]*?[^\\s_])_(?!\\w)");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        return keep(ssb, matcher, matcher.start(1) >= 0 ? 1 : 2, "", new StyleSpan(Typeface.ITALIC));
    }
}
