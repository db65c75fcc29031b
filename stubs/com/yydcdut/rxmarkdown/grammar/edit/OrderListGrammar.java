// Stand-in for the RxMarkdown library (not served): the editor's OrderListGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class OrderListGrammar extends com.yydcdut.rxmarkdown.grammar.android.OrderListGrammar {
    public OrderListGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
