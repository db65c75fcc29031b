// Stand-in for the RxMarkdown library (not served): the editor's NormalGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class NormalGrammar extends com.yydcdut.rxmarkdown.grammar.android.NormalGrammar {
    public NormalGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
