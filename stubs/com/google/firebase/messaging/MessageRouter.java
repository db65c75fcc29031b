// Stand-in for Firebase Cloud Messaging's delivery (not served): what the FCM servers and the
// device's push channel do. A message sent to a push token reaches the install holding that token:
// the manifest's com.google.firebase.MESSAGING_EVENT service gets onMessageReceived on the main
// thread. The only install known here is the running app's (the current FirebaseApp).
package com.google.firebase.messaging;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.ManifestServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MessageRouter {

    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private static final String TAG = "FirebaseMessaging";

    private MessageRouter() {
    }

    /**
     * The push tokens of the installs that can be reached.
     */
    public static List<String> tokens() {
        List<String> tokens = new ArrayList<>();
        String mine = FirebaseInstanceId.tokenOf(FirebaseApp.getInstance());
        if (mine != null)
            tokens.add(mine);
        return tokens;
    }

    /**
     * Hands the message to the install holding token; false when no install holds it.
     */
    public static boolean deliver(String token, String from, Map<String, String> data) {
        FirebaseApp app = FirebaseApp.getInstance();
        String mine = FirebaseInstanceId.tokenOf(app);
        if (token == null || !token.equals(mine)) {
            Log.w(TAG, "No install holds push token " + token);
            return false;
        }
        final RemoteMessage message = new RemoteMessage(from, data);
        ManifestServices.post(app.getApplicationContext(), MESSAGING_EVENT,
                service -> ((FirebaseMessagingService) service).onMessageReceived(message));
        return true;
    }
}
