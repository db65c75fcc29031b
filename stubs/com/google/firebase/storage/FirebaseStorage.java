// Stand-in for the Firebase Storage SDK's FirebaseStorage (not served): the storage of the default
// FirebaseApp. Uploaded files are kept in memory and served over HTTP on loopback (StorageServer).
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.util.function.Supplier;

public class FirebaseStorage {

    final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseStorage getInstance(final FirebaseApp app) {
        if (app == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized: call FirebaseApp.getApps(context) first");
        return app.component(FirebaseStorage.class, new Supplier<FirebaseStorage>() {
            @Override
            public FirebaseStorage get() {
                return new FirebaseStorage(app);
            }
        });
    }

    public StorageReference getReference(String location) {
        return new StorageReference(this, "").child(location);
    }
}
