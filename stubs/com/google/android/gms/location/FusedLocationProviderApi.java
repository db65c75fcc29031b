// Stand-in for Play services' FusedLocationProviderApi (com.google.android.gms.location, not served).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /** The freshest last known location of the device, or null when there is none. */
    Location getLastLocation(GoogleApiClient client);
}
