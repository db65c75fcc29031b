// Stand-in for the RxMarkdown library (not served): "# header" to "###### header": bold, in the
// configured relative size of its level.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.graphics.Typeface;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class HeaderGrammar extends AbsGrammar {
    public HeaderGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "^(#{1,6})[ \\t]+([^\\n]*?)[ \\t]*$");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        int level = matcher.end(1) - matcher.start(1);
        return keep(ssb, matcher, 2, "", new RelativeSizeSpan(mRxMDConfiguration.getHeaderRelativeSize(level)),
                new StyleSpan(Typeface.BOLD));
    }
}
