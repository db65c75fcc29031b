// Stand-in for Firebase Analytics (not served): events are only logged (android.util.Log).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * logEvent only writes to the Android log; the real SDK uploads events.
 */
public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("Logging event: ").append(name);
        if (params != null) {
            for (String key : params.keySet())
                text.append(", ").append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, text.toString());
    }
}
