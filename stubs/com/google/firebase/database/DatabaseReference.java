// Stand-in for the Firebase Realtime Database SDK's DatabaseReference (not served): a location in
// the app's in-memory database; writes apply at once, tell the listeners and answer finished Tasks.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, false, false, null, 0);
    }

    /** A location below this one; the path may hold several segments ("a/b/c"). */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, Repo.join(path, pathString));
    }

    /** A new child whose key is unique and sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(Repo.pushId());
    }

    /** The last segment, or null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores the value (objects by their fields, ServerValue.TIMESTAMP as now); null deletes. */
    public Task<Void> setValue(Object value) {
        db.repo.write(path, Collections.singletonMap("", value));
        return done();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Writes each value at its path below this location (slashes allowed), all at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        db.repo.write(path, update);
        return done();
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
