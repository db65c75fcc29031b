// Stand-in for the RxMarkdown library (not served): renders markdown for a TextView by applying, in
// order, the grammars that grammar.android.AndroidInstanceFactory gives.
package com.yydcdut.rxmarkdown.factory;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.IGrammar;
import com.yydcdut.rxmarkdown.grammar.android.AndroidInstanceFactory;
import com.yydcdut.rxmarkdown.grammar.android.BackslashGrammar;

public class TextFactory extends AbsGrammarFactory {
    /**
     * Grammar codes in the order they apply: fenced code first (its text is left alone by the rest),
     * then escapes and inline code, then the line grammars (quotes first so what they hold is seen
     * as a line of its own), then the inline ones; -1 is plain text.
     */
    private static final int[] ORDER = {30, 23, 16, 1, 0, 11, 22, 21, 31, 32, 10, 19, 20, 18, 14, 15, 17, -1};

    private TextFactory() {
    }

    public static TextFactory create() {
        return new TextFactory();
    }

    @NonNull
    @Override
    public CharSequence parse(@NonNull CharSequence text, @NonNull RxMDConfiguration rxMDConfiguration) {
        long start = SystemClock.uptimeMillis();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text.toString().replace("\r\n", "\n"));
        BackslashGrammar backslash = null;
        for (int code : ORDER) {
            IGrammar grammar = AndroidInstanceFactory.getAndroidGrammar(code, rxMDConfiguration);
            if (grammar instanceof BackslashGrammar) {
                backslash = (BackslashGrammar) grammar;
            }
            if (grammar.isMatch(ssb.toString())) {
                ssb = grammar.format(ssb);
            }
        }
        if (backslash != null) {
            ssb = backslash.restore(ssb);
        }
        if (rxMDConfiguration.isDebug()) {
            Log.d("RxMarkdown", "parsed " + text.length() + " chars in " + (SystemClock.uptimeMillis() - start) + " ms");
        }
        return ssb;
    }
}
