// Stand-in for the RxMarkdown library (not served): the editor's BlockQuotesGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class BlockQuotesGrammar extends com.yydcdut.rxmarkdown.grammar.android.BlockQuotesGrammar {
    public BlockQuotesGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
