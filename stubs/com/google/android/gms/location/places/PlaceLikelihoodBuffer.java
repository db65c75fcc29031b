// Stand-in for Play services' PlaceLikelihoodBuffer (com.google.android.gms.location.places, not
// served): the places the current-place request found, most likely first. Empty after release().
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class PlaceLikelihoodBuffer implements Result, Releasable {
    private final Status status;
    private final List<PlaceLikelihood> likelihoods;
    private boolean released;

    PlaceLikelihoodBuffer(Status status, List<PlaceLikelihood> likelihoods) {
        this.status = status;
        this.likelihoods = new ArrayList<PlaceLikelihood>(likelihoods);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public synchronized int getCount() {
        return released ? 0 : likelihoods.size();
    }

    public synchronized PlaceLikelihood get(int position) {
        if (released) {
            throw new IllegalStateException("Buffer released");
        }
        return likelihoods.get(position);
    }

    @Override
    public synchronized void release() {
        released = true;
        likelihoods.clear();
    }
}
