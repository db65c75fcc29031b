// Stand-in for CleverTap's ActivityLifecycleCallback (com.clevertap.android.sdk, not served): the
// analytics hook on the app's activities. Logs only.
package com.clevertap.android.sdk;

import android.app.Application;
import android.util.Log;

public final class ActivityLifecycleCallback {
    private static final String TAG = "CleverTap";

    private ActivityLifecycleCallback() {
    }

    public static synchronized void register(Application application) {
        Log.d(TAG, "Activity lifecycle tracking stand-in registered for " + application.getPackageName());
    }
}
