// Stand-in for the RxMarkdown library (not served): the editor's CodeGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class CodeGrammar extends com.yydcdut.rxmarkdown.grammar.android.CodeGrammar {
    public CodeGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
