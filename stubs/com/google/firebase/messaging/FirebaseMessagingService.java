// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served): the manifest's
// com.google.firebase.MESSAGING_EVENT service, handed each message for this install's token through
// onMessageReceived on the main thread (see MessageRouter).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
