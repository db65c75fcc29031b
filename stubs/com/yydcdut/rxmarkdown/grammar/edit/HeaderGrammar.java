// Stand-in for the RxMarkdown library (not served): the editor's HeaderGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class HeaderGrammar extends com.yydcdut.rxmarkdown.grammar.android.HeaderGrammar {
    public HeaderGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
