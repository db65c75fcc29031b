// Stand-in for the Digits kit (com.digits.sdk.android, not served): phone number sign-in. The kit
// itself only logs; the sign-in runs in DigitsAuthButton.
package com.digits.sdk.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Digits extends Kit {
    private static final String TAG = "Digits";

    public Digits() {
    }

    @Override
    protected void onInit(Context context) {
        Log.d(TAG, "Phone sign-in stand-in started");
    }
}
