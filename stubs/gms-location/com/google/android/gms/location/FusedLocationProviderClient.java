// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient: hands each request
// on to android.location.LocationManager, on the provider the request's priority names.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    // Play services hands each fix to a PendingIntent under this extra; LocationManager would use "location".
    private static final String KEY_LOCATION = "com.google.android.location.LOCATION";
    private static final Map<PendingIntent, LocationListener> forwarders = new HashMap<>();
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final Context context;
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
        listeners.put(callback, listener);
        // This stub never applies the request's update count, so a request for one fix keeps
        // delivering until it is removed, whereas Play services stops after that many fixes. Fixes
        // come from one LocationManager provider, at most once per fastest interval, with no
        // minimum distance.
        manager.requestLocationUpdates(request.provider(), request.getFastestInterval(), 0f, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }

    public void requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        removeLocationUpdates(intent);
        LocationListener forwarder = location -> {
            try {
                intent.send(context, 0, new Intent().putExtra(KEY_LOCATION, location));
            } catch (PendingIntent.CanceledException e) {
                removeLocationUpdates(intent);
            }
        };
        forwarders.put(intent, forwarder);
        manager.requestLocationUpdates(request.provider(), request.getFastestInterval(), 0f, forwarder, Looper.getMainLooper());
    }

    public void removeLocationUpdates(PendingIntent intent) {
        LocationListener forwarder = forwarders.remove(intent);
        if (forwarder != null) manager.removeUpdates(forwarder);
    }
}
