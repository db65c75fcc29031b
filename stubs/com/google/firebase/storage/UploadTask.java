// Stand-in for the Firebase Storage SDK's UploadTask (not served): the result of putFile; its
// success and failure listeners chain and run on the main thread (through a play-services Task).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public class UploadTask {

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();

    UploadTask() {
    }

    void succeed(Uri downloadUrl) {
        source.setResult(new TaskSnapshot(downloadUrl));
    }

    void fail(Exception e) {
        source.setException(e);
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    public class TaskSnapshot {

        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        /** The HTTP address (on loopback) where the uploaded copy is served. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
