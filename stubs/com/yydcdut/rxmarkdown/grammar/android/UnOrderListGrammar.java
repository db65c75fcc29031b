// Stand-in for the RxMarkdown library (not served): "- item", "* item", "+ item" lines: a bullet in
// the unordered list colour, indented two spaces a level.
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class UnOrderListGrammar extends AbsGrammar {
    public UnOrderListGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "^([ \\t]*)[-*+][ \\t]+([^\\n]*)$");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        int level = (matcher.end(1) - matcher.start(1)) / 2;
        BulletSpan bullet = new BulletSpan(dp(8), mRxMDConfiguration.getUnOrderListColor());
        if (level == 0) {
            return keep(ssb, matcher, 2, "", bullet);
        }
        return keep(ssb, matcher, 2, "", new LeadingMarginSpan.Standard(dp(16) * level), bullet);
    }
}
