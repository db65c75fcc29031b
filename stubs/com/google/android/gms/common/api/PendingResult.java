// Stand-in for Play services' PendingResult (com.google.android.gms.common.api, not served): a result
// that is computed elsewhere and handed to its ResultCallback on the main thread.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    /** The callback gets the result once, on the main thread, as soon as it is there. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
