// Stand-in for the RxMarkdown library (not served): the editor's StrikeThroughGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class StrikeThroughGrammar extends com.yydcdut.rxmarkdown.grammar.android.StrikeThroughGrammar {
    public StrikeThroughGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
