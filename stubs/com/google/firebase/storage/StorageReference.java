// Stand-in for the Firebase Storage SDK's StorageReference (not served): a path in the storage;
// putFile copies the file's bytes there and answers their download URL.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A path below this one; slashes in pathString make several segments. */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty())
                continue;
            if (joined.length() > 0)
                joined.append('/');
            joined.append(part);
        }
        return new StorageReference(storage, joined.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    /**
     * Reads the file (a file: Uri, a plain path, or a content: Uri) and stores a copy here. A file
     * that cannot be read fails the task with the IOException.
     */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        try {
            byte[] bytes = read(uri);
            task.succeed(Uri.parse(StorageServer.put(path, bytes)));
        } catch (IOException | RuntimeException e) {
            task.fail(e);
        }
        return task;
    }

    private byte[] read(Uri uri) throws IOException {
        InputStream in;
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            if (uri.getPath() == null)
                throw new FileNotFoundException("No file in " + uri);
            in = new FileInputStream(uri.getPath());
        } else {
            Context context = storage.app.getApplicationContext();
            in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                throw new FileNotFoundException("Cannot open " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    public String toString() {
        return "gs://storage/" + path;
    }
}
