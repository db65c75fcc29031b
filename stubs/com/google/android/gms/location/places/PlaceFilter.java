// Stand-in for Play services' PlaceFilter (com.google.android.gms.location.places, not served): the
// current-place filter; null or any filter gives every place found.
package com.google.android.gms.location.places;

public final class PlaceFilter {

    public PlaceFilter() {
    }
}
