// Stand-in for Digits' DigitsException (com.digits.sdk.android, not served): why a phone sign-in
// failed.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    public DigitsException(String message) {
        super(message);
    }
}
