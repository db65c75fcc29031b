/*
 * Turns an integer grammar id into a new Android grammar object bound to the given configuration.
 */
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.IGrammar;

public class AndroidInstanceFactory {
    /**
     * The factory has only a static method, so it is not instantiated.
     */
    private AndroidInstanceFactory() {
    }

    public static IGrammar getAndroidGrammar(@IntRange(from = -1, to = 32) int grammar, @NonNull RxMDConfiguration rxMDConfiguration) {
        IGrammar androidGrammar;
        switch (grammar) {
            case 14:
                androidGrammar = new BoldGrammar(rxMDConfiguration);
                break;
            case 11:
                androidGrammar = new HeaderGrammar(rxMDConfiguration);
                break;
            case 15:
                androidGrammar = new ItalicGrammar(rxMDConfiguration);
                break;
            case 17:
                androidGrammar = new StrikeThroughGrammar(rxMDConfiguration);
                break;
            case 16:
                androidGrammar = new InlineCodeGrammar(rxMDConfiguration);
                break;
            case 1:
                androidGrammar = new BlockQuotesGrammar(rxMDConfiguration);
                break;
            case 20:
                androidGrammar = new HyperLinkGrammar(rxMDConfiguration);
                break;
            case 19:
                androidGrammar = new ImageGrammar(rxMDConfiguration);
                break;
            case 32:
                androidGrammar = new OrderListGrammar(rxMDConfiguration);
                break;
            case 31:
                androidGrammar = new UnOrderListGrammar(rxMDConfiguration);
                break;
            case 30:
                androidGrammar = new CodeGrammar(rxMDConfiguration);
                break;
            case 0:
                androidGrammar = new HorizontalRulesGrammar(rxMDConfiguration);
                break;
            case 23:
                androidGrammar = new BackslashGrammar(rxMDConfiguration);
                break;
            case 18:
                androidGrammar = new FootnoteGrammar(rxMDConfiguration);
                break;
            case 21:
                androidGrammar = new TodoGrammar(rxMDConfiguration);
                break;
            case 22:
                androidGrammar = new TodoDoneGrammar(rxMDConfiguration);
                break;
            case 10:
                androidGrammar = new CenterAlignGrammar(rxMDConfiguration);
                break;
            // Every id without a case lands here and gets NormalGrammar. That covers −1, 2–9, 12,
            // 13, 24–29 and anything outside −1..32, so 12 gets NormalGrammar.
            default:
                androidGrammar = new NormalGrammar(rxMDConfiguration);
                break;
        }
        return androidGrammar;
    }
}
