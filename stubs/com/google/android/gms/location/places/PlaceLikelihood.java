// Stand-in for Play services' PlaceLikelihood (com.google.android.gms.location.places, not served): a
// place and how likely the device is there (0 to 1).
package com.google.android.gms.location.places;

public class PlaceLikelihood {
    private final Place place;
    private final float likelihood;

    PlaceLikelihood(Place place, float likelihood) {
        this.place = place;
        this.likelihood = likelihood;
    }

    public Place getPlace() {
        return place;
    }

    public float getLikelihood() {
        return likelihood;
    }
}
