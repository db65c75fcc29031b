/*
 * Handles a refreshed Firebase instance ID token: it reads the new token, asks App to re-check the
 * signed-in user, and passes the token to updatePushToken only if that check returns a user.
 */
package com.pelvabex.herd.push;

import com.pelvabex.herd.App;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.model.User;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        L.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(final String token) {
        App.gif().invalidateUser(new BackendAPI.Callback<User>() {
            @Override
            public void done(User object) {
                // A null user means the check failed, so the token is not stored; the log line
                // below runs in both cases.
                if (object != null)
                    App.gif().updatePushToken(token);
                L.d("TokenRefresh", "New token: " + token);
            }
        });

    }

}
