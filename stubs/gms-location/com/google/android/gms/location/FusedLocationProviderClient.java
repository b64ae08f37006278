// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient: hands each request
// on to android.location.LocationManager, on the provider the request's priority names.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        manager.requestLocationUpdates(request.provider(), request.getFastestInterval(), 0f,
                location -> callback.onLocationResult(new LocationResult(location)), looper);
    }

    public void requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        manager.requestLocationUpdates(request.provider(), request.getFastestInterval(), 0f, intent);
    }

    public void removeLocationUpdates(PendingIntent intent) {
        manager.removeUpdates(intent);
    }
}
