// Stand-in for timber-loggly's LogglyTree (com.github.tony19.timber.loggly, not served): a Timber
// tree that would ship logs to Loggly; here it writes them to android.util.Log.
package com.github.tony19.timber.loggly;

import android.util.Log;

import timber.log.Timber;

public class LogglyTree extends Timber.Tree {
    private static final String DEFAULT_TAG = "Loggly";

    private final String token;

    public LogglyTree(String token) {
        this.token = token;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag != null ? tag : DEFAULT_TAG, message);
    }
}
