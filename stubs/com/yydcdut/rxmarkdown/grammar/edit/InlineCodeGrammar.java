// Stand-in for the RxMarkdown library (not served): the editor's InlineCodeGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class InlineCodeGrammar extends com.yydcdut.rxmarkdown.grammar.android.InlineCodeGrammar {
    public InlineCodeGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
