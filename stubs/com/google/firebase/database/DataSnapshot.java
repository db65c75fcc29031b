// Stand-in for the Firebase Realtime Database SDK's DataSnapshot (not served): an unchanging copy of
// the data at a location (or of a query's children, in the query's order).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    /** String, Long, Double, Boolean, Map<String, Object> or List<Object>; null when absent. */
    public Object getValue() {
        return Repo.export(node);
    }

    /**
     * The value as type: String, Boolean, a number type (from any stored number), or a class
     * whose fields are filled by name from a stored object. Null when absent.
     */
    public <T> T getValue(Class<T> valueType) {
        return Repo.convert(node, valueType);
    }

    public DataSnapshot child(String path) {
        Object found = node;
        for (String key : Repo.split(path))
            found = found instanceof Map ? ((Map<?, ?>) found).get(key) : null;
        return new DataSnapshot(ref.child(path), found);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /** The children in order: by key, or in the query's order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
