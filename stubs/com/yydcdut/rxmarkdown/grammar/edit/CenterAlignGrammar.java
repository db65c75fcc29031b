// Stand-in for the RxMarkdown library (not served): the editor's CenterAlignGrammar, rendered as the text
// view's one is.
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

public class CenterAlignGrammar extends com.yydcdut.rxmarkdown.grammar.android.CenterAlignGrammar {
    public CenterAlignGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration);
    }
}
