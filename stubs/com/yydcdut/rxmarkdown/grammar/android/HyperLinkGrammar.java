// Stand-in for the RxMarkdown library (not served): [text](url "title") links: the text, in the link
// colour (underlined when configured); a tap calls the configuration's OnLinkClickCallback with the
// url (the view needs LinkMovementMethod, which RxMDTextView sets when missing).
package com.yydcdut.rxmarkdown.grammar.android;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.callback.OnLinkClickCallback;
import com.yydcdut.rxmarkdown.grammar.AbsGrammar;

import java.util.regex.Matcher;

public class HyperLinkGrammar extends AbsGrammar {
    public HyperLinkGrammar(@NonNull RxMDConfiguration rxMDConfiguration) {
        super(rxMDConfiguration, "(?<!!)\\[([^\\]\\n]+)\\]\\(([^)\\s]+)(?:[ \\t]+\"[^\"\\n]*\")?\\)");
    }

    @Override
    protected int render(@NonNull SpannableStringBuilder ssb, @NonNull Matcher matcher) {
        String url = BackslashGrammar.unescape(matcher.group(2));
        return keep(ssb, matcher, 1, "", new LinkSpan(url, mRxMDConfiguration));
    }

    /** A tappable link to url. */
    public static class LinkSpan extends ClickableSpan {
        private final String mUrl;
        private final int mColor;
        private final boolean mUnderline;
        private final OnLinkClickCallback mCallback;

        public LinkSpan(String url, RxMDConfiguration rxMDConfiguration) {
            mUrl = url;
            mColor = rxMDConfiguration.getLinkColor();
            mUnderline = rxMDConfiguration.isLinkUnderline();
            mCallback = rxMDConfiguration.getOnLinkClickCallback();
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public void onClick(View widget) {
            if (mCallback != null) {
                mCallback.onLinkClicked(widget, mUrl);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mColor);
            ds.setUnderlineText(mUnderline);
        }
    }
}
