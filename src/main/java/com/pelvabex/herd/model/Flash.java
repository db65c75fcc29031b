/*
 * Carries one message record between three forms: a string map, an Android Bundle and the "tells"
 * branch of the database. inflateFromMap and inflateFromBundle overwrite only the fields whose
 * keys are present, toBundle writes all twelve, and the public string constants are the key names
 * for all three. selfListen watches the record's children under its key; every child event or
 * cancellation triggers updateMe, which re-reads the whole record once, copies six content fields
 * into this object and reports the caller's index through the callback. key must be set before
 * either listener method runs.
 */
package com.pelvabex.herd.model;

import android.os.Bundle;

import com.pelvabex.herd.App;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.ForeignKeyer;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

public class Flash implements ForeignKeyer {

    /**
     * Key names shared by the map, Bundle and database forms; changing one changes what
     * inflateFromMap, inflateFromBundle and toBundle read or write.
     */
    public static final String KEY = "key";
    public static final String FROMPHONE = "fromPhone";
    public static final String MYTOKEN = "myToken";
    public static final String TOPHONE = "toPhone";
    public static final String MSG = "msg";
    public static final String IMAGE = "image";
    public static final String TIMESTAMP = "timestamp";
    public static final String PUSHTOKEN = "pushToken";
    public static final String PAYLOAD = "payload";
    public static final String RESPONSE = "response";
    public static final String DELAY = "delay";
    public static final String BUTTONS = "buttons";

    public String key;
    public String fromPhone;
    public String toPhone;
    public String msg;
    public String image;
    public String payload;
    public long timestamp;
    public int response;
    public String pushToken;
    public String myToken;
    public long delay;
    public int buttons;

    public Flash()
    {
        //default constructor required for firebase
    }

    /**
     * Copies all twelve fields one by one, so a new field has to be added here as well.
     */
    public Flash(Flash copy)
    {
        this.key = copy.key;
        this.fromPhone = copy.fromPhone;
        this.toPhone = copy.toPhone;
        this.msg = copy.msg;
        this.timestamp = copy.timestamp;
        this.image = copy.image;
        this.payload = copy.payload;
        this.response = copy.response;
        this.pushToken = copy.pushToken;
        this.delay = copy.delay;
        this.myToken = copy.myToken;
        this.buttons = copy.buttons;
    }

    /**
     * Fields whose keys are absent keep their current values, so a partial map merges into an
     * existing object. Numeric fields are parsed from text, and Integer.parseInt or Long.parseLong
     * throws NumberFormatException if a present value is null or not a number, leaving the fields
     * set before it already changed.
     */
    public void inflateFromMap(Map<String, String> data)
    {
        if(data.containsKey(KEY))
            key = data.get(KEY);

        if(data.containsKey(FROMPHONE))
            fromPhone = data.get(FROMPHONE);

        if(data.containsKey(TOPHONE))
            toPhone = data.get(TOPHONE);

        if(data.containsKey(MSG))
            msg = data.get(MSG);

        if(data.containsKey(IMAGE))
            image = data.get(IMAGE);

        if(data.containsKey(PAYLOAD))
            payload = data.get(PAYLOAD);

        if(data.containsKey(RESPONSE))
            response = Integer.parseInt(data.get(RESPONSE));

        if(data.containsKey(PUSHTOKEN))
            pushToken = data.get(PUSHTOKEN);

        if(data.containsKey(MYTOKEN))
            myToken = data.get(MYTOKEN);

        if(data.containsKey(TIMESTAMP))
            timestamp = Long.parseLong(data.get(TIMESTAMP));

        if(data.containsKey(DELAY))
            delay = Long.parseLong(data.get(DELAY));

        if(data.containsKey(BUTTONS))
            buttons = Integer.parseInt(data.get(BUTTONS));
    }

    /**
     * Same merge rule as inflateFromMap but with typed reads: a key that is present but holds
     * another type reads as 0 for the numbers and null for the strings, per Bundle's getters.
     */
    public void inflateFromBundle(Bundle data)
    {
        if(data.containsKey(KEY))
            key = data.getString(KEY);

        if(data.containsKey(FROMPHONE))
            fromPhone = data.getString(FROMPHONE);

        if(data.containsKey(TOPHONE))
            toPhone = data.getString(TOPHONE);

        if(data.containsKey(MSG))
            msg = data.getString(MSG);

        if(data.containsKey(IMAGE))
            image = data.getString(IMAGE);

        if(data.containsKey(PAYLOAD))
            payload = data.getString(PAYLOAD);

        if(data.containsKey(RESPONSE))
            response = data.getInt(RESPONSE);

        if(data.containsKey(PUSHTOKEN))
            pushToken = data.getString(PUSHTOKEN);

        if(data.containsKey(MYTOKEN))
            myToken = data.getString(MYTOKEN);

        if(data.containsKey(TIMESTAMP))
            timestamp = data.getLong(TIMESTAMP);

        if(data.containsKey(DELAY))
            delay = data.getLong(DELAY);

        if(data.containsKey(BUTTONS))
            buttons = data.getInt(BUTTONS);
    }

    /**
     * Every field is written, null strings included, so inflateFromBundle on the result sets all
     * twelve fields back.
     */
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle();

        bundle.putString(KEY, key);
        bundle.putString(FROMPHONE, fromPhone);
        bundle.putString(TOPHONE, toPhone);
        bundle.putString(MSG, msg);
        bundle.putString(IMAGE, image);
        bundle.putString(PAYLOAD, payload);
        bundle.putInt(RESPONSE, response);
        bundle.putString(PUSHTOKEN, pushToken);
        bundle.putString(MYTOKEN, myToken);
        bundle.putLong(TIMESTAMP, timestamp);
        bundle.putLong(DELAY, delay);
        bundle.putInt(BUTTONS, buttons);

        return bundle;
    }

    @Override
    public void selfListen(final BackendAPI.Callback<Integer> callback, final int i)
    {
        // Attaching a child listener fires onChildAdded once per existing child, so a record with
        // 12 children triggers 12 re-reads and 12 callbacks right away; after that each added,
        // changed, removed or moved child triggers one more. Each call attaches another listener.
        App.gif().fReference.child("tells").child(key).addChildEventListener(new ChildEventListener() {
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
     * Reads the record under "tells"/key once. Only msg, image, payload, timestamp, response and
     * delay are refreshed; key, both phones, both tokens and buttons keep their local values. i
     * goes back unchanged through callback.done.
     */
    public void updateMe(BackendAPI firebase, final BackendAPI.Callback<Integer> callback, final int i)
    {
        firebase.fReference.child("tells").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final Flash changed = dataSnapshot.getValue(Flash.class);

                // An absent record deserializes to null, so nothing is copied and the callback is
                // not called; a failed read likewise does neither.
                if(changed != null)
                {
                    msg = changed.msg;
                    image = changed.image;
                    payload = changed.payload;
                    timestamp = changed.timestamp;
                    response = changed.response;
                    delay = changed.delay;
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
