// Part of the Play services places stand-in (not served): a PendingResult computed on a background
// thread and handed to its ResultCallback on the main thread.
package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.concurrent.Callable;

final class CurrentPlaceResult extends PendingResult<PlaceLikelihoodBuffer> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlaceLikelihoodBuffer result;
    private ResultCallback<? super PlaceLikelihoodBuffer> callback;
    private boolean delivered;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            PlaceLikelihoodBuffer r;
            ResultCallback<? super PlaceLikelihoodBuffer> c;
            synchronized (CurrentPlaceResult.this) {
                if (delivered || result == null || callback == null) {
                    return;
                }
                delivered = true;
                r = result;
                c = callback;
            }
            c.onResult(r);
        }
    };

    CurrentPlaceResult(final Callable<PlaceLikelihoodBuffer> work) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PlaceLikelihoodBuffer r;
                try {
                    r = work.call();
                } catch (Exception e) {
                    r = new PlaceLikelihoodBuffer(new Status(CommonStatusCodes.INTERNAL_ERROR, String.valueOf(e)),
                            Collections.<PlaceLikelihood>emptyList());
                }
                synchronized (CurrentPlaceResult.this) {
                    result = r;
                }
                mainHandler.post(deliver);
            }
        }, "PlaceDetection");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void setResultCallback(ResultCallback<? super PlaceLikelihoodBuffer> callback) {
        synchronized (this) {
            this.callback = callback;
        }
        mainHandler.post(deliver);
    }
}
