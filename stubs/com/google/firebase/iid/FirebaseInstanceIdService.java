// Stand-in for Firebase Instance ID's FirebaseInstanceIdService (not served): the manifest's
// INSTANCE_ID_EVENT service, told through onTokenRefresh() when the install's token is made.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
