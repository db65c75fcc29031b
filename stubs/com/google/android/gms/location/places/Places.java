// Stand-in for Play services' Places (com.google.android.gms.location.places, not served): the
// current place is found by Android itself. getCurrentPlace takes the fused provider's last known
// location and asks android.location.Geocoder (off the main thread) for its addresses; each address
// with a feature name or an address line becomes a place, the first most likely. No location, no
// Geocoder or no address: an empty buffer. The answer comes on the main thread.
// getGeocoder(Context) is the Geocoder this asks (one per application), so a run can feed it
// through Robolectric's ShadowGeocoder.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class Places {
    private static final int MAX_PLACES = 5;

    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");

    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi() {
        @Override
        public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter) {
            final Context app = applicationOf(client.getContext());
            final Location location = LocationServices.FusedLocationApi.getLastLocation(client);
            return new CurrentPlaceResult(new Callable<PlaceLikelihoodBuffer>() {
                @Override
                public PlaceLikelihoodBuffer call() {
                    return detect(app, location);
                }
            });
        }
    };

    private static Context geocoderContext;
    private static Geocoder geocoder;

    private Places() {
    }

    /** The Geocoder the place detection of this application asks. */
    public static synchronized Geocoder getGeocoder(Context context) {
        Context app = applicationOf(context);
        if (geocoder == null || geocoderContext != app) {
            geocoder = new Geocoder(app);
            geocoderContext = app;
        }
        return geocoder;
    }

    private static Context applicationOf(Context context) {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static PlaceLikelihoodBuffer detect(Context app, Location location) {
        List<PlaceLikelihood> found = new ArrayList<PlaceLikelihood>();
        if (location == null || !Geocoder.isPresent()) {
            return new PlaceLikelihoodBuffer(new Status(CommonStatusCodes.SUCCESS), found);
        }
        List<Address> addresses;
        try {
            addresses = getGeocoder(app).getFromLocation(location.getLatitude(), location.getLongitude(), MAX_PLACES);
        } catch (IOException e) {
            return new PlaceLikelihoodBuffer(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage()), found);
        }
        if (addresses == null) {
            addresses = Collections.emptyList();
        }
        List<String> names = new ArrayList<String>();
        for (Address address : addresses) {
            String name = nameOf(address);
            if (name != null) {
                names.add(name);
            }
        }
        // Geocoder lists the best match first: the i-th name weighs 1/(i+1), scaled to sum to 1.
        float total = 0;
        for (int i = 0; i < names.size(); i++) {
            total += 1f / (i + 1);
        }
        for (int i = 0; i < names.size(); i++) {
            found.add(new PlaceLikelihood(new Place(names.get(i)), (1f / (i + 1)) / total));
        }
        return new PlaceLikelihoodBuffer(new Status(CommonStatusCodes.SUCCESS), found);
    }

    /** The address's feature name, else its first address line, else null. */
    private static String nameOf(Address address) {
        if (address == null) {
            return null;
        }
        String name = address.getFeatureName();
        if (name == null || name.trim().isEmpty()) {
            name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        }
        return name == null || name.trim().isEmpty() ? null : name.trim();
    }
}
