// Stand-in for Firebase Authentication's FirebaseAuth (not served): custom-token sign-in only.
// A token is accepted when the push backend stand-in minted it (flash.electric.backend.CustomToken);
// the signed-in user's uid is the one the token names. Each FirebaseApp (each new Application)
// starts signed out.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import flash.electric.backend.CustomToken;

public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        if (app == null)
            throw new IllegalStateException("FirebaseApp is not initialized");
        return app.component(FirebaseAuth.class, FirebaseAuth::new);
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Completes at once; listeners added to the Task run on the main thread.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String uid = token == null ? null : CustomToken.uidOf(token);
        if (uid == null) {
            Log.w(TAG, "signInWithCustomToken: token rejected");
            source.setException(new IllegalArgumentException(
                    "The custom token format is incorrect or it was not minted by the backend"));
            return source.getTask();
        }
        final FirebaseUser user = new FirebaseUser(uid);
        currentUser = user;
        Log.i(TAG, "signInWithCustomToken: signed in as " + uid);
        source.setResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
    }
}
