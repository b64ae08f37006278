package com.syrera.habar.chat.gcm

import android.app.Activity
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Pushes (new messages and calls while the app is in the background) need Google Play services.
 */
class GooglePlayServicesHelper {

    fun checkPlayServicesAvailable(activity: Activity?): Boolean {
        val available = activity != null &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
        if (!available) Log.w(TAG, "Google Play services are not available, so no pushes will arrive")
        return available
    }

    companion object {
        private const val TAG = "GooglePlayServicesHelper"
    }
}
