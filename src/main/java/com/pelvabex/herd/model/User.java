/*
 * Profile record for one phone number under "users", with key name constants for its fields.
 * myByteCount gives a size estimate, the copy constructor duplicates a profile, and selfListen
 * with updateMe keep this object in step with the database: any child event on the user's node
 * re-reads the node once, copies its changeable fields in and reports the caller's index through
 * the callback. phone must be set before either listener method runs.
 */
package com.pelvabex.herd.model;

import com.pelvabex.herd.App;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.ForeignKeyer;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.Map;

public class User implements ForeignKeyer {

    public static final String PHONE = "phone";
    public static final String COUNTRYCODE = "coutrycode";
    public static final String PUSHTOKEN = "pushToken";
    public static final String NAME = "name";
    public static final String CONNECTIONS = "connections";
    public static final String LASTONLINE = "lastOnline";
    public static final String LASTNOTIFY = "lastNotify";
    public static final String AVATARURI = "avatarUri";
    public static final String LASTSYNC = "lastSync";
    public static final String APPVERSION = "appVersion";

    public String phone;
    public String countrycode;
    public String pushToken;
    public String name;
    public Map<String, Boolean> connections;
    public long lastOnline;
    public long lastNotify;
    public String avatarUri;
    public long lastSync;
    public long appVersion;
    
    /**
     * The estimate is 128 plus the character counts of the non-null strings plus the length of
     * connections as Gson JSON; numeric fields add nothing beyond the base. Example: phone "+123"
     * (4), name "Ann" (3), connections {"a":true} (10 chars), rest null, gives 128 + 4 + 3 + 10 =
     * 145. String.length counts UTF-16 units, not encoded bytes.
     */
    public int myByteCount()
    {
        int bytes = 128; //fixed base size
        if(phone != null)
            bytes += phone.length();

        if(countrycode != null)
            bytes += countrycode.length();
        
        if(pushToken != null)
            bytes += pushToken.length();

        if(name != null)
            bytes += name.length();

        if(avatarUri != null)
            bytes += avatarUri.length();

        if(connections != null)
        {
            String json = new Gson().toJson(connections);
            bytes += json.length();
        }
        
        return bytes;
    }
    
    public User()
    {
        //default constructor required for firebase
    }
    
    /**
     * A null argument yields an all-default User. The connections map is the same instance as the
     * source's, so a change through one shows in the other.
     */
    public User(User userCopy)
    {
        if(userCopy != null)
        {
            this.phone = userCopy.phone;
            this.countrycode = userCopy.countrycode;
            this.pushToken = userCopy.pushToken;
            this.name = userCopy.name;
            this.connections = userCopy.connections;
            this.lastOnline = userCopy.lastOnline;
            this.lastNotify = userCopy.lastNotify;
            this.avatarUri = userCopy.avatarUri;
            this.lastSync = userCopy.lastSync;
            this.appVersion = userCopy.appVersion;
        }
    }

    @Override
    public void selfListen(final BackendAPI.Callback<Integer> callback, final int i)
    {
        // Existing children each fire onChildAdded on attach, so a node with 8 fields causes 8
        // immediate re-reads and callbacks; each call attaches another listener.
        App.gif().fReference.child("users").child(phone).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                updateMe(App.gif(), callback, i);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                updateMe(App.gif(), callback, i);

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                updateMe(App.gif(), callback, i);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                updateMe(App.gif(), callback, i);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
                updateMe(App.gif(), callback, i);
            }
        });
    }

    /**
     * Copies every field except phone and countrycode from the fetched node, replacing connections
     * with the fetched map; an absent node or a failed read copies nothing and skips
     * callback.done.
     */
    public void updateMe(BackendAPI firebase, final BackendAPI.Callback<Integer> callback, final int i)
    {
        firebase.fReference.child("users").child(phone).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final User changed = dataSnapshot.getValue(User.class);
                
                if(changed != null)
                {
                    name = changed.name;
                    lastOnline = changed.lastOnline;
                    lastNotify = changed.lastNotify;
                    connections = changed.connections;
                    avatarUri = changed.avatarUri;
                    lastSync = changed.lastSync;
                    pushToken = changed.pushToken;
                    appVersion = changed.appVersion;
                    L.d("Callback", "Fetch data");
                    callback.done(i);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        });
    }
}
