// Stand-in for the RxMarkdown library (not served): the editor's ItalicGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class ItalicGrammar extends com.yydcdut.rxmarkdown.grammar.android.ItalicGrammar {
    public ItalicGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
