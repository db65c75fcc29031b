// Stand-in for Play services' GoogleAuthUtil (com.google.android.gms.auth, not served): there is no
// Google accounts service here, so every token request fails with GoogleAuthException.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        throw new GoogleAuthException("No Google accounts service: cannot get a token for "
                + accountName + " (" + scope + ")");
    }
}
