package com.syrera.habar.location

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import android.util.Log
import com.google.android.gms.location.LocationRequest
import com.syrera.habar.location.user_settings.mapPref
import com.syrera.habar.location.user_settings.PREF_KEY_LOCATION_SETTING_USER_ID
import com.syrera.habar.rest.models.LatLngGeo
import com.syrera.habar.rest.services.GeoService
import pl.charmas.android.reactivelocation.ReactiveLocationProvider
import rx.Subscription
import rx.schedulers.Schedulers

/**
 * Uploads my own position (geoposition/set) once a minute while I share it with a user or a chat.
 * The sharing screens start it before a grant is chosen, and RebootReceiver on boot, so it keeps
 * watching the grants (setLocationSharingStatus) and tracks only while one runs. When the system
 * ends it during a grant, RestartServiceReceiver brings it back.
 */
class FetchLocationService : Service(), SharedPreferences.OnSharedPreferenceChangeListener {

    private var subscription: Subscription? = null

    // The store the sharing screens write the grants to.
    private val grants get() = mapPref

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        grants.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        updateTracking()
        return START_STICKY
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (key?.startsWith(PREF_KEY_LOCATION_SETTING_USER_ID) == true) updateTracking()
    }

    private fun updateTracking() {
        if (!isSharingLocation()) {
            subscription?.unsubscribe()
        } else if (subscription?.isUnsubscribed != false) {
            val request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(UPLOAD_INTERVAL)
            subscription = ReactiveLocationProvider(this).getUpdatedLocation(request)
                    // Ends once the last grant has run out.
                    .takeWhile { isSharingLocation() }
                    .observeOn(Schedulers.io())
                    // A failed upload is only skipped; the next fix tries again.
                    .concatMap { GeoService.api.sendGeo(LatLngGeo(it.latitude, it.longitude)).onErrorComplete().toObservable<Any>() }
                    // No permission or no provider: tracking waits for the next grant change.
                    .subscribe({}, { error -> Log.e(TAG, "location updates failed", error) })
        }
    }

    override fun onDestroy() {
        // Still tracking here means the system ended the service during a grant.
        val restart = subscription?.isUnsubscribed == false
        grants.unregisterOnSharedPreferenceChangeListener(this)
        subscription?.unsubscribe()
        if (restart) {
            sendBroadcast(Intent(applicationContext, RestartServiceReceiver::class.java))
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "FetchLocationService"
        private const val UPLOAD_INTERVAL = 60 * 1000L

        /**
         * True while some grant is forever (-1) or ends later than now.
         */
        fun isSharingLocation(): Boolean {
            val now = System.currentTimeMillis()
            return mapPref.all.any { (key, value) ->
                key.startsWith(PREF_KEY_LOCATION_SETTING_USER_ID) && value is Long && (value == -1L || value > now)
            }
        }
    }
}
