// Stand-in for Digits' AuthCallback (com.digits.sdk.android, not served): the answer of a phone
// sign-in started by DigitsAuthButton.
package com.digits.sdk.android;

public interface AuthCallback {

    /** The phone number is in international form, e.g. "+919876543210". */
    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
