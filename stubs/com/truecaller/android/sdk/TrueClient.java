// Stand-in for Truecaller SDK's TrueClient (com.truecaller.android.sdk, not served): asks the
// Truecaller app (package com.truecaller) for the user's profile. getTruecallerUserProfile starts
// the app's ACTION_SHARE_PROFILE activity for result (REQUEST_CODE); onActivityResult reads the
// extras EXTRA_PHONE_NUMBER, EXTRA_PAYLOAD and EXTRA_SIGNATURE of an RESULT_OK answer and calls
// ITrueCallback.onSuccesProfileShared; anything else fails through onFailureProfileShared (an
// int extra EXTRA_ERROR_TYPE in the answer, if present, names the error). Without the Truecaller
// app the request fails at once with ERROR_TYPE_TRUECALLER_NOT_INSTALLED.
package com.truecaller.android.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class TrueClient {
    public static final String TRUECALLER_PACKAGE = "com.truecaller";
    public static final String ACTION_SHARE_PROFILE = "com.truecaller.android.sdk.action.SHARE_PROFILE";
    public static final int REQUEST_CODE = 100;

    public static final String EXTRA_CALLER_PACKAGE = "callerPackage";
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_SIGNATURE = "signature";
    public static final String EXTRA_ERROR_TYPE = "errorType";

    private static final String TAG = "TrueClient";

    private final Context context;
    private final ITrueCallback callback;

    public TrueClient(Context context, ITrueCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Whether the Truecaller app is installed on this device. */
    static boolean isTruecallerInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(TRUECALLER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void getTruecallerUserProfile(Activity activity) {
        if (!isTruecallerInstalled(activity)) {
            Log.d(TAG, "Truecaller app not installed");
            callback.onFailureProfileShared(new TrueError(TrueError.ERROR_TYPE_TRUECALLER_NOT_INSTALLED));
            return;
        }
        Intent intent = new Intent(ACTION_SHARE_PROFILE);
        intent.setPackage(TRUECALLER_PACKAGE);
        intent.putExtra(EXTRA_CALLER_PACKAGE, context.getPackageName());
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            callback.onFailureProfileShared(new TrueError(TrueError.ERROR_TYPE_TRUECALLER_NOT_INSTALLED));
        }
    }

    /** True when the result answers this client's request (and the callback has been told). */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            String phone = data.getStringExtra(EXTRA_PHONE_NUMBER);
            String payload = data.getStringExtra(EXTRA_PAYLOAD);
            String signature = data.getStringExtra(EXTRA_SIGNATURE);
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(payload) && !TextUtils.isEmpty(signature)) {
                callback.onSuccesProfileShared(new TrueProfile(phone, payload, signature));
            } else {
                callback.onFailureProfileShared(new TrueError(
                        data.getIntExtra(EXTRA_ERROR_TYPE, TrueError.ERROR_TYPE_INVALID_RESPONSE)));
            }
        } else {
            int type = data != null
                    ? data.getIntExtra(EXTRA_ERROR_TYPE, TrueError.ERROR_TYPE_USER_DENIED)
                    : TrueError.ERROR_TYPE_USER_DENIED;
            callback.onFailureProfileShared(new TrueError(type));
        }
        return true;
    }
}
