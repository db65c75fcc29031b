// Stand-in for Firebase Crash Reporting (not served): messages are only logged (android.util.Log).
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
