// Stand-in for Firebase Instance ID (not served): one push token per install (per FirebaseApp).
// When the token is first made, the manifest's com.google.firebase.INSTANCE_ID_EVENT service gets
// onTokenRefresh() on the main thread, as the SDK does after a fresh install.
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {

    public static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final FirebaseApp app;
    private String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        final FirebaseApp app = FirebaseApp.getInstance();
        if (app == null)
            throw new IllegalStateException("FirebaseApp is not initialized");
        return app.component(FirebaseInstanceId.class, () -> new FirebaseInstanceId(app));
    }

    public String getToken() {
        boolean made = false;
        String result;
        synchronized (this) {
            if (token == null) {
                token = random(8) + ":APA91b" + random(96);
                made = true;
            }
            result = token;
        }
        if (made) {
            ManifestServices.post(app.getApplicationContext(), INSTANCE_ID_EVENT,
                    service -> ((FirebaseInstanceIdService) service).onTokenRefresh());
        }
        return result;
    }

    /**
     * Stand-in only (for the Messaging stand-in): the token this app's install holds, or null when
     * none has been made yet.
     */
    public static String tokenOf(FirebaseApp app) {
        if (app == null)
            return null;
        FirebaseInstanceId id = app.component(FirebaseInstanceId.class, () -> new FirebaseInstanceId(app));
        synchronized (id) {
            return id.token;
        }
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
