// Stand-in for Truecaller SDK's TrueError (com.truecaller.android.sdk, not served): why a profile
// request failed.
package com.truecaller.android.sdk;

public class TrueError {
    public static final int ERROR_TYPE_INTERNAL = 0;
    /** The user closed the Truecaller screen without sharing. */
    public static final int ERROR_TYPE_USER_DENIED = 2;
    /** The Truecaller app answered without a complete profile. */
    public static final int ERROR_TYPE_INVALID_RESPONSE = 8;
    /** The Truecaller app is not installed, or cannot take the request. */
    public static final int ERROR_TYPE_TRUECALLER_NOT_INSTALLED = 11;

    private final int errorType;

    public TrueError(int errorType) {
        this.errorType = errorType;
    }

    public int getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "TrueError " + errorType;
    }
}
