/*
 * Streams device location fixes from Google Play services as RxJava 1 types. getCurrentCoordinates
 * runs three steps in order: an availability check on the application context, then a
 * location-settings check against the request built by createLocationRequest, and only then live
 * updates. A failure in either check ends the stream with that error before any updates are
 * requested. getLocation narrows the stream to the first usable fix, and unsubscribing stops the
 * updates.
 */
package com.syrera.habar.extensions

import android.Manifest
import android.annotation.SuppressLint
import android.location.Location
import android.os.Looper
import android.support.annotation.RequiresPermission
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStates
import com.syrera.habar.HabarApp
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Single
import rx.subscriptions.Subscriptions

object GeoDataUseCase {

    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    fun getLocation(): Single<Location> {
        // A fix is dropped if either coordinate is exactly 0.0. The update stream never completes
        // on its own, so the Single waits until a fix passes the filter or an error arrives.
        return getCurrentCoordinates()
            .filter { it.latitude != 0.0 && it.longitude != 0.0 }
            .first()
            .toSingle()
    }

    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    fun getCurrentCoordinates(): Observable<Location> {
        // One request object drives both the settings check and the updates, so the settings are
        // checked against the same priority and intervals that are then requested.
        val locationRequest = createLocationRequest()
        return HabarApp.getInstance().applicationContext.checkGoogleApiAvailability()
            .toSingleDefault(true)
            .flatMap { getSettingsStatesObservable(locationRequest) }
            .flatMapObservable { requestForCoordinates(locationRequest) }
    }

    private fun createLocationRequest(): LocationRequest {
        return LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            // Updates are requested every 5000 ms but may arrive as often as every 1000 ms.
            interval = TimeUnit.SECONDS.toMillis(5)
            fastestInterval = TimeUnit.SECONDS.toMillis(1)
        }
    }

    private fun getSettingsStatesObservable(locationRequest: LocationRequest): Single<LocationSettingsStates> {
        return Single.create<LocationSettingsStates> { subscriber ->
            val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            LocationServices.getSettingsClient(HabarApp.getInstance().applicationContext)
                .checkLocationSettings(builder.build())
                .addOnSuccessListener { result -> subscriber.onSuccess(result.locationSettingsStates) }
                .addOnFailureListener { error -> subscriber.onError(error) }
        }
    }

    @SuppressLint("MissingPermission") // Permission is ensured in method declaration
    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    private fun requestForCoordinates(locationRequest: LocationRequest): Observable<Location> {
        return Observable.create(Observable.OnSubscribe<Location> { subscriber ->
            val callback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // Results without a last location are skipped rather than emitted as null.
                    locationResult.lastLocation?.let(subscriber::onNext)
                }
            }
            val client = LocationServices.getFusedLocationProviderClient(HabarApp.getInstance().applicationContext)
            // Callbacks are delivered on the main thread's looper.
            client.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper())
            // Unsubscribing, as getLocation does after the first fix, stops the updates.
            subscriber.add(Subscriptions.create { client.removeLocationUpdates(callback) })
        })
    }

}
