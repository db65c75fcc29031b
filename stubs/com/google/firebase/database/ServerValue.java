// Stand-in for the Firebase Realtime Database SDK's ServerValue (not served): TIMESTAMP is the
// placeholder the database replaces with System.currentTimeMillis() when the write applies.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
