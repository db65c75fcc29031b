// Stand-in for Play services' LocationServices (com.google.android.gms.location, not served): the
// fused provider is fed by Android's LocationManager. getLastLocation answers the freshest last
// known location over all of the LocationManager's providers (of the application context), or null
// when there is none or neither location permission is granted.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // This stub never checks whether the client is connected, so a location can come back
            // even before connect() has run. Play services throws IllegalStateException for a
            // client that is not connected yet.
            Context context = client.getContext();
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (!granted(app, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !granted(app, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return null;
            }
            LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return null;
            }
            Location best = null;
            for (String provider : manager.getAllProviders()) {
                Location location;
                try {
                    location = manager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    return null;
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if (location != null && (best == null || isNewer(location, best))) {
                    best = location;
                }
            }
            return best == null ? null : new Location(best);
        }
    };

    private LocationServices() {
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isNewer(Location a, Location b) {
        if (a.getTime() != b.getTime()) {
            return a.getTime() > b.getTime();
        }
        return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
    }
}
