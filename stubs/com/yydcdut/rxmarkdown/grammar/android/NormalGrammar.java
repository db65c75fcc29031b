// Stand-in for the RxMarkdown library (not served): plain text, which needs no rendering.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.IGrammar;

public class NormalGrammar implements IGrammar {
    public NormalGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
    }

    @Override
    public boolean isMatch(@NonNull String text) {
        return false;
    }

    @NonNull
    @Override
    public SpannableStringBuilder format(@NonNull SpannableStringBuilder ssb) {
        return ssb;
    }
}
