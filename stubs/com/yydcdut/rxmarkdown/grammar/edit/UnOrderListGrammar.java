// Stand-in for the RxMarkdown library (not served): the editor's UnOrderListGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class UnOrderListGrammar extends com.yydcdut.rxmarkdown.grammar.android.UnOrderListGrammar {
    public UnOrderListGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
