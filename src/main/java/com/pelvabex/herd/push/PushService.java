/*
 * Receives push messages, rebuilds a Flash from their data and shows a notification only after two
 * asynchronous checks pass. A message needs a non-empty data map with a pushToken entry, and the
 * inflated Flash needs both phones set. After that, invalidateUser must return a user and
 * checkDuplicate must report the message as new. checkDuplicate records each key it lets through
 * in the Realtime Database under pushHistory, so a second delivery of the same message is
 * rejected.
 */
package com.pelvabex.herd.push;

import com.pelvabex.herd.App;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.PushAPI;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushService extends FirebaseMessagingService {

    private static final String TAG = "PushService";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        L.ri("Flash", "Push received ", remoteMessage.getFrom());
        L.d(TAG, "From: " + remoteMessage.getFrom());
        final Flash flash = new Flash();
        // Messages whose data lacks pushToken are logged as failures and dropped.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() != 0 && remoteMessage.getData().containsKey("pushToken")) {
            flash.inflateFromMap(remoteMessage.getData());
            // A Flash missing either phone number is dropped without any log entry.
            if (flash.fromPhone != null && flash.toPhone != null) {
                L.ri("Flash", "<Push>Flash inflated before validating user." + flash.key);
                // User validation
                L.d(TAG, "Notification Message Body: " + flash.msg);
                App.gif().invalidateUser(new BackendAPI.Callback<User>() {
                    @Override
                    public void done(User user) {
                        if (user != null) {
                            L.ri("Flash", "<Push>User validated" + flash.key);
                            // The dedupe key joins the flash key, this user's phone and the
                            // response. For example, key k1, phone 555 and response yes give
                            // k1555|yes, so one flash can pass once for each distinct response.
                            checkDuplicate(flash.key + App.gu().phone + "|" + flash.response, new BackendAPI.Callback<Boolean>() {
                                @Override
                                public void done(Boolean duplicate) {
                                    if (!duplicate) {
                                        L.ri("Flash", "<Push>Flash no duplicates" + flash.key);
                                        new PushAPI().sendNotification(flash);
                                    } else {
                                        L.ri("Flash", "<Push>Flash duplicate. Rejected." + flash.key);
                                    }
                                }
                            });
                        } else {
                            L.ri("Flash", "<Push>User validation fail" + flash.key);
                        }

                    }
                });
            }
        } else {
            L.ri("Flash", "Push received [Fail] <EOS> ", remoteMessage.getFrom());
        }
    }


    private void checkDuplicate(final String key, final BackendAPI.Callback<Boolean> callback) {
        // The lookup below reads pushHistory/<key>/<key>, one level under this reference. If a
        // value is there, the key counts as seen. Otherwise true is written there and the key is
        // reported as new.
        final DatabaseReference history = App.gif().fReference.child("pushHistory").child(key);
        // keepSynced(false) keeps this path out of the data the client keeps synced locally.
        history.keepSynced(false);
        history.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    L.re("Flash", "Duplicate flash push. " + key);
                    callback.done(true);
                } else {
                    history.child(key).setValue(true);
                    callback.done(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read still marks the key and reports it as new, so a database error
                // lets the notification through instead of dropping it.
                history.child(key).setValue(true);
                callback.done(false);
            }
        });
    }

}
