/*
 * Turns an integer grammar type into a new edit grammar built with the given configuration. Each
 * call creates a fresh object, and unmatched values fall back to NormalGrammar.
 */
package com.yydcdut.rxmarkdown.grammar.edit;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.IGrammar;

public class AndroidInstanceFactory {
    /**
     * The private constructor stops instantiation, so the class is only used through its static
     * method.
     */
    private AndroidInstanceFactory() {
    }

    /**
     * The annotation allows -1 through 0x20 (32), but many values in that range have no case. For
     * example, -1 or 12 still returns a NormalGrammar.
     */
    public static IGrammar getAndroidGrammar(@IntRange(from = -1, to = 0x00000020) int grammarType, @NonNull RxMDConfiguration rxMDConfiguration) {
        switch (grammarType) {
            case 11:
                return new HeaderGrammar(rxMDConfiguration);
            case 14:
                return new BoldGrammar(rxMDConfiguration);
            case 15:
                return new ItalicGrammar(rxMDConfiguration);
            case 1:
                return new BlockQuotesGrammar(rxMDConfiguration);
            case 32:
                return new OrderListGrammar(rxMDConfiguration);
            case 31:
                return new UnOrderListGrammar(rxMDConfiguration);
            case 0:
                return new HorizontalRulesGrammar(rxMDConfiguration);
            case 30:
                return new CodeGrammar(rxMDConfiguration);
            case 16:
                return new InlineCodeGrammar(rxMDConfiguration);
            case 10:
                return new CenterAlignGrammar(rxMDConfiguration);
            case 17:
                return new StrikeThroughGrammar(rxMDConfiguration);
            // Any unmatched value, including one outside the annotated range, ends here rather
            // than throwing.
            default:
                return new NormalGrammar(rxMDConfiguration);
        }
    }
}
