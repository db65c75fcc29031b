// Stand-in for the RxMarkdown library (not served): called when a rendered link is tapped.
package com.yydcdut.rxmarkdown.callback;

import android.view.View;

public interface OnLinkClickCallback {
    void onLinkClicked(View view, String link);
}
