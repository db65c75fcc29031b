// Stand-in for the RxMarkdown library (not served): the editor's BoldGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class BoldGrammar extends com.yydcdut.rxmarkdown.grammar.android.BoldGrammar {
    public BoldGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
