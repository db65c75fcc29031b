// Stand-in for Play services' GoogleAuthException (com.google.android.gms.auth, not served): a token
// request that cannot succeed.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
