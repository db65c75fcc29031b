/*
 * Checks that FirebaseArray merges an ordered index query with a records location by key, and that
 * it reports Added, Changed, Moved and Removed with positions. The listener writes each event as
 * "type index oldIndex" into events. expect() lets the database settle, compares the list and then
 * clears it, so each step sees only the events its own writes caused. Index values set the order:
 * when k1 changes from 222 to 444 it sorts after k2's 333. With progressive load, a key shows up
 * before its record does. After cleanup, no further events arrive.
 */
package com.pelvabex.herd;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelvabex.herd.controller.FirebaseArray;
import com.pelvabex.herd.model.Flash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FirebaseArrayTest {

    /**
     * Filled by the listener in arrival order and emptied by each expect().
     */
    private final List<String> events = new ArrayList<>();
    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference();

    @Test
    public void indexAndRecordsGiveAddedChangedMovedRemoved() throws Exception {
        // The history list's join: keys from tellIndex/<me> ordered by the friend's phone, records from tells.
        FirebaseArray<Flash> array = new FirebaseArray<>(root.child("tellIndex/111").orderByValue(),
                root.child("tells"), Flash.class);
        array.setOnChangedListener((type, index, oldIndex) -> events.add(type + " " + index + " " + oldIndex));

        // An index entry whose record does not exist yet gives no event, since the array is not in
        // progressive mode.
        root.child("tellIndex/111/k1").setValue("222");
        expect();
        tell("k1", "hello");
        // The item is added only once the record at tells/k1 arrives, and oldIndex is -1 for
        // anything but a move.
        expect("Added 0 -1");
        tell("k1", "hello again");
        expect("Changed 0 -1");
        assertEquals("hello again", array.getItem(0).msg);
        tell("k2", "later");
        root.child("tellIndex/111/k2").setValue("333");
        // Index values compare as strings here: "333" sorts after "222", so k2 lands at position
        // 1.
        expect("Added 1 -1");
        assertEquals("k2", array.getItemPointer(1).getKey());

        root.child("tellIndex/111/k1").setValue("444");
        // k1's new value 444 sorts after k2's 333, so k1 moves from 0 to 1 and is then reported as
        // changed at its new index.
        expect("Moved 1 0", "Changed 1 -1");
        assertEquals("k1", array.getItemPointer(1).getKey());
        root.child("tellIndex/111/k2").removeValue();
        // k2 sat at index 0 after the move, so its removal leaves only k1.
        expect("Removed 0 -1");
        assertEquals(1, array.getCount());

        // Progressive load shows a key at once, with its record to come.
        array.setLoadProgressive(true);
        root.child("tellIndex/111/k3").setValue("555");
        // Value 555 sorts after k1's 444, so k3 is added at 1, and getItem returns null until the
        // record arrives.
        expect("Added 1 -1");
        assertNull(array.getItem(1));
        tell("k3", "now here");
        expect("Changed 1 -1");
        assertEquals("now here", array.getItem(1).msg);

        array.cleanup();
        // After cleanup, a write to a record the array used to hold produces nothing.
        tell("k1", "unheard");
        expect();
    }

    private void tell(String key, String msg) {
        Flash flash = new Flash();
        flash.key = key;
        flash.msg = msg;
        root.child("tells").child(key).setValue(flash);
    }

    /**
     * Settling 100 ms lets the database deliver. The comparison is exact and ordered, so an empty
     * expected list asserts that no events arrived.
     */
    private void expect(String... expected) throws Exception {
        AppRun.settle(100);
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }
}
