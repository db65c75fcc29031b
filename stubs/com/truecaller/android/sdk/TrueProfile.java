// Stand-in for Truecaller SDK's TrueProfile (com.truecaller.android.sdk, not served): the profile the
// Truecaller app shares; payload and signature let a server verify it.
package com.truecaller.android.sdk;

public class TrueProfile {
    /** International form with "+", e.g. "+919876543210". */
    public String phoneNumber;
    public String payload;
    public String signature;

    public TrueProfile() {
    }

    public TrueProfile(String phoneNumber, String payload, String signature) {
        this.phoneNumber = phoneNumber;
        this.payload = payload;
        this.signature = signature;
    }
}
