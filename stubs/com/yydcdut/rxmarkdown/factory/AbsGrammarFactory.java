// Stand-in for the RxMarkdown library (not served): turns markdown into styled text.
package com.yydcdut.rxmarkdown.factory;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public abstract class AbsGrammarFactory {
    @NonNull
    public abstract CharSequence parse(@NonNull CharSequence text, @NonNull RxMDConfiguration rxMDConfiguration);
}
