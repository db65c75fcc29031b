/*
 * Holds one contact's display data and a status number that statusListener keeps in step with this
 * user's roster connections.
 */
package com.pelvabex.herd.model;

import com.pelvabex.herd.App;
import com.pelvabex.herd.controller.BackendAPI;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class Friend {

    public String name;
    public String avatarUri;
    public String phone;
    public int status;

    public void statusListener(final BackendAPI.Callback<Friend> notify)
    {
        // The friend's phone is used as a key with every '+' removed, so "+123" reads
        // connections/123; phone must be non-null here.
        App.gif().fReference.child("roster").child(App.gu().phone).child("connections").child(phone.replace("+", "")).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing entry or a cancelled read resets status to 0 without calling notify;
                // only a present value reaches notify.
                if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                    status = dataSnapshot.getValue(Integer.class);
                    notify.done(Friend.this);
                } else {
                    status = 0;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                status = 0;
            }
        });
    }
}
