// Stand-in for the Firebase Realtime Database SDK's Query (not served): a location with an order
// (by key, or by value), an equalTo filter and a limitToLast window; listeners on it are kept by
// the database (Repo) and called on the main thread.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    final boolean byValue;
    final boolean hasEqual;
    final Object equal;
    final int limitLast;

    Query(FirebaseDatabase db, List<String> path, boolean byValue, boolean hasEqual, Object equal, int limitLast) {
        this.db = db;
        this.path = path;
        this.byValue = byValue;
        this.hasEqual = hasEqual;
        this.equal = equal;
        this.limitLast = limitLast;
    }

    boolean hasParams() {
        return byValue || hasEqual || limitLast > 0;
    }

    public Query orderByValue() {
        return new Query(db, path, true, hasEqual, equal, limitLast);
    }

    /** Keeps the children whose ordered value (the key, or the value after orderByValue) is value. */
    public Query equalTo(String value) {
        return new Query(db, path, byValue, true, value, limitLast);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0)
            throw new IllegalArgumentException("Limit must be a positive integer");
        return new Query(db, path, byValue, hasEqual, equal, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /** Called now with the current data, then again after every change to it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.repo.listen(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.repo.listen(this, listener, null, true);
    }

    /** onChildAdded for each current child, then added/changed/moved/removed as they change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.repo.listen(this, null, listener, false);
        return listener;
    }

    /** Removes the listener from this location, including its events not yet delivered. */
    public void removeEventListener(ValueEventListener listener) {
        db.repo.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.repo.unlisten(path, listener);
    }

    /** Nothing to do: every location is always in memory. */
    public void keepSynced(boolean keepSynced) {
    }
}
