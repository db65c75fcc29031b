// Stand-in for the RxMarkdown library (not served): the editor's HorizontalRulesGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class HorizontalRulesGrammar extends com.yydcdut.rxmarkdown.grammar.android.HorizontalRulesGrammar {
    public HorizontalRulesGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
