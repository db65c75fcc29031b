// Stand-in for Play services' PlaceDetectionApi (com.google.android.gms.location.places, not served).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface PlaceDetectionApi {

    /** The places at the device's last known location, delivered on the main thread. */
    PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter);
}
