// Stand-in for the Firebase Realtime Database SDK's OnDisconnect (not served): the in-memory
// database never loses its client, so the writes queued for a disconnect never run.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class OnDisconnect {

    OnDisconnect() {
    }

    public Task<Void> setValue(Object value) {
        return queued();
    }

    public Task<Void> removeValue() {
        return queued();
    }

    private static Task<Void> queued() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
