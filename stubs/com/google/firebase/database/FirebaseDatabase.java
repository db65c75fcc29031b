// Stand-in for the Firebase Realtime Database SDK's FirebaseDatabase (not served): the entry to the
// in-memory database (Repo) that belongs to the default FirebaseApp, started from seed.json.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.function.Supplier;

public class FirebaseDatabase {

    final Repo repo = new Repo();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        if (app == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized: call FirebaseApp.getApps(context) first");
        return app.component(FirebaseDatabase.class, new Supplier<FirebaseDatabase>() {
            @Override
            public FirebaseDatabase get() {
                return new FirebaseDatabase();
            }
        });
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Repo.join(Collections.<String>emptyList(), path));
    }

    /** Nothing to keep: the data lives in memory for the app's lifetime. */
    public void setPersistenceEnabled(boolean enabled) {
    }
}
