// Stand-in for Crashlytics (com.crashlytics.android, not served): a Fabric kit that only logs.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    @Override
    protected void onInit(Context context) {
        Log.d(TAG, "Crash reporting stand-in started (log only)");
    }
}
