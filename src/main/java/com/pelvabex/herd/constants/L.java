package com.pelvabex.herd.constants;

import android.util.Log;

import timber.log.Timber;

/**
 * Logging front: d is debug output, printed only in builds with CD.isLogEnabled; ri and re are the
 * remote info and error lines, handed to Timber, whose planted trees (App plants one) ship them.
 */
public class L {

    private L() {
    }

    /**
     * Debug line, dropped unless CD.isLogEnabled.
     */
    public static void d(String tag, String msg) {
        if (CD.isLogEnabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * Info line through Timber, under the given tag.
     */
    public static void ri(String tag, String msg) {
        Timber.tag(tag).i("%s", msg);
    }

    /**
     * Info line through Timber with an extra part appended, e.g. a key or a sender id.
     */
    public static void ri(String tag, String msg, String extra) {
        Timber.tag(tag).i("%s%s", msg, extra);
    }

    /**
     * Error line through Timber, under the given tag.
     */
    public static void re(String tag, String msg) {
        Timber.tag(tag).e("%s", msg);
    }
}
