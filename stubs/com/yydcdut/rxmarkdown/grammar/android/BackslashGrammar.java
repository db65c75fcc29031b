// Stand-in for the RxMarkdown library (not served): backslash escapes ("\*" shows "*"). An escaped
// character is held as a private-use placeholder while the other grammars run, so none of them takes
// it for syntax; restore() puts the characters back at the end.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class BackslashGrammar extends AbsGrammar {
    private static final String ESCAPABLE = "\\`*_{}[]()#+-.!>~|";
    private static final char PLACEHOLDER = '\uE000';

    public BackslashGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "\\\\([\\\\`*_{}\\[\\]()#+\\-.!>~|])");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        int start = matcher.start();
        char escaped = (char) (PLACEHOLDER + ESCAPABLE.indexOf(ssb.charAt(matcher.start(1))));
        ssb.replace(start, matcher.end(), String.valueOf(escaped));
        return start + 1;
    }

    /** The text with its placeholders turned back into the characters they hold. */
    @NonNull
    public static String unescape(@NonNull CharSequence text) {
        char[] chars = text.toString().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= PLACEHOLDER && chars[i] < PLACEHOLDER + ESCAPABLE.length()) {
                chars[i] = ESCAPABLE.charAt(chars[i] - PLACEHOLDER);
            }
        }
        return new String(chars);
    }

    /** The rendered text with the escaped characters back, its spans kept where they were. */
    @NonNull
    public SpannableStringBuilder restore(@NonNull SpannableStringBuilder ssb) {
        String text = unescape(ssb);
        if (text.contentEquals(ssb)) {
            return ssb;
        }
        SpannableStringBuilder restored = new SpannableStringBuilder(text);
        for (Object span : ssb.getSpans(0, ssb.length(), Object.class)) {
            restored.setSpan(span, ssb.getSpanStart(span), ssb.getSpanEnd(span), ssb.getSpanFlags(span));
        }
        return restored;
    }
}
