// Stand-in for Truecaller SDK's ITrueCallback (com.truecaller.android.sdk, not served): the answer
// of a profile request made through TrueClient (names spelled as the SDK spells them).
package com.truecaller.android.sdk;

public interface ITrueCallback {

    void onSuccesProfileShared(TrueProfile trueProfile);

    void onFailureProfileShared(TrueError trueError);
}
