// Stand-in for the RxMarkdown library (not served): one markdown syntax, rendered into spans.
package com.yydcdut.rxmarkdown.grammar;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;

public interface IGrammar {
    /** Whether the text holds this grammar's syntax. */
    boolean isMatch(@NonNull String text);

    /** Rewrites the syntax in the text into spans (in place) and answers the text. */
    @NonNull
    SpannableStringBuilder format(@NonNull SpannableStringBuilder ssb);
}
