package com.pelvabex.herd.controller;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A live list joined from two places: the keys come from a query (an index such as
 * "tellIndex/<phone>"), and each key's item is read from the same key under an items location
 * (such as "tells") and kept live. The query's own snapshot for a key is the item's pointer.
 * <p>
 * Without progressive load an entry is shown, and reported Added, once its item has loaded; with
 * it, an entry is shown as soon as its key arrives, with a null item until the record loads (then
 * Changed). Entries keep the query's order.
 */
public class FirebaseArray<T> {

    public interface OnChangedListener {
        enum EventType {Added, Changed, Removed, Moved}

        /**
         * index is the entry's position after the change (for Removed, the position it had);
         * oldIndex is the position before a Moved, -1 for the other types.
         */
        void onChanged(EventType type, int index, int oldIndex);
    }

    private final Query mQuery;
    private final DatabaseReference mItemsRef;
    private final Class<T> mItemClass;
    /** Every key of the query, in query order, shown or not. */
    private final List<Entry> mEntries = new ArrayList<>();
    private final ChildEventListener mKeyListener;
    private OnChangedListener mListener;
    private boolean mLoadProgressive = false;

    public FirebaseArray(Query query, DatabaseReference itemsRef, Class<T> itemClass) {
        mQuery = query;
        mItemsRef = itemsRef;
        mItemClass = itemClass;
        mKeyListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                keyAdded(snapshot, previousChildName);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                Entry entry = find(snapshot.getKey());
                if (entry != null) {
                    entry.pointer = snapshot;
                    if (entry.shown) {
                        notifyChanged(OnChangedListener.EventType.Changed, shownIndex(entry), -1);
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                Entry entry = find(snapshot.getKey());
                if (entry != null) {
                    entry.detach();
                    int index = entry.shown ? shownIndex(entry) : -1;
                    mEntries.remove(entry);
                    if (index >= 0) {
                        notifyChanged(OnChangedListener.EventType.Removed, index, -1);
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                Entry entry = find(snapshot.getKey());
                if (entry != null) {
                    entry.pointer = snapshot;
                    int oldIndex = entry.shown ? shownIndex(entry) : -1;
                    mEntries.remove(entry);
                    mEntries.add(insertionIndex(previousChildName), entry);
                    if (entry.shown) {
                        notifyChanged(OnChangedListener.EventType.Moved, shownIndex(entry), oldIndex);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // The index cannot be read; the entries so far stay as they are.
            }
        };
        mQuery.addChildEventListener(mKeyListener);
    }

    public void setOnChangedListener(OnChangedListener listener) {
        mListener = listener;
    }

    /**
     * Switching it on shows the entries still waiting for their item (reported Added); switching
     * it off hides them again (reported Removed).
     */
    public void setLoadProgressive(boolean loadProgressive) {
        mLoadProgressive = loadProgressive;
        for (Entry entry : new ArrayList<>(mEntries)) {
            updateShown(entry, false);
        }
    }

    public int getCount() {
        int count = 0;
        for (Entry entry : mEntries) {
            if (entry.shown) {
                count++;
            }
        }
        return count;
    }

    /**
     * The item at index, null while it is still loading (progressive load) or out of range.
     */
    public T getItem(int index) {
        Entry entry = shownEntry(index);
        return entry == null ? null : entry.item;
    }

    /**
     * The query's snapshot for the entry at index (its key and index value), null out of range.
     */
    public DataSnapshot getItemPointer(int index) {
        Entry entry = shownEntry(index);
        return entry == null ? null : entry.pointer;
    }

    /**
     * Removes the query listener and every item listener. The entries stay as they are.
     */
    public void cleanup() {
        mQuery.removeEventListener(mKeyListener);
        for (Entry entry : mEntries) {
            entry.detach();
        }
    }

    private void keyAdded(DataSnapshot snapshot, String previousChildName) {
        if (find(snapshot.getKey()) != null) {
            return;
        }
        Entry entry = new Entry(snapshot);
        mEntries.add(insertionIndex(previousChildName), entry);
        updateShown(entry, false);
        // Attached last: a record already at hand may be delivered at once.
        entry.itemRef.addValueEventListener(entry);
    }

    /**
     * Shows or hides entry as the load mode and its item say, reporting the change; an entry that
     * stays shown is reported Changed when changed is true.
     */
    private void updateShown(Entry entry, boolean changed) {
        boolean show = mLoadProgressive || entry.item != null;
        if (show == entry.shown) {
            if (show && changed) {
                notifyChanged(OnChangedListener.EventType.Changed, shownIndex(entry), -1);
            }
        } else if (show) {
            entry.shown = true;
            notifyChanged(OnChangedListener.EventType.Added, shownIndex(entry), -1);
        } else {
            int index = shownIndex(entry);
            entry.shown = false;
            notifyChanged(OnChangedListener.EventType.Removed, index, -1);
        }
    }

    private void notifyChanged(OnChangedListener.EventType type, int index, int oldIndex) {
        if (mListener != null) {
            mListener.onChanged(type, index, oldIndex);
        }
    }

    /** Where a child goes in mEntries: right after previousChildName, first when that is null. */
    private int insertionIndex(String previousChildName) {
        if (previousChildName == null) {
            return 0;
        }
        for (int i = 0; i < mEntries.size(); i++) {
            if (previousChildName.equals(mEntries.get(i).key)) {
                return i + 1;
            }
        }
        return mEntries.size();
    }

    private Entry find(String key) {
        for (Entry entry : mEntries) {
            if (entry.key.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    /** The position of entry among the shown entries. */
    private int shownIndex(Entry entry) {
        int index = 0;
        for (Entry other : mEntries) {
            if (other == entry) {
                return index;
            }
            if (other.shown) {
                index++;
            }
        }
        return -1;
    }

    private Entry shownEntry(int index) {
        if (index < 0) {
            return null;
        }
        int i = 0;
        for (Entry entry : mEntries) {
            if (entry.shown) {
                if (i == index) {
                    return entry;
                }
                i++;
            }
        }
        return null;
    }

    /** One key of the query, with its live item. */
    private class Entry implements ValueEventListener {
        final String key;
        final DatabaseReference itemRef;
        DataSnapshot pointer;
        T item;
        boolean shown;
        boolean detached;

        Entry(DataSnapshot pointer) {
            this.key = pointer.getKey();
            this.pointer = pointer;
            this.itemRef = mItemsRef.child(key);
        }

        void detach() {
            if (!detached) {
                detached = true;
                itemRef.removeEventListener(this);
            }
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // A late delivery after the key left the query, or after cleanup, is ignored.
            if (detached || !mEntries.contains(this)) {
                return;
            }
            T old = item;
            item = snapshot == null ? null : snapshot.getValue(mItemClass);
            // A record still missing is no change to report.
            updateShown(this, old != null || item != null);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            // The record cannot be read; the entry keeps what it had.
        }
    }
}
