/*
 * Runs on the IntentService worker thread. When religion features are on and the intent carries a
 * Location under LOCATION_KEY, it hands that Location to NamazNotificationHelper.initJobs;
 * otherwise it does nothing.
 */
package com.syrera.habar.services

import android.app.IntentService
import android.content.Intent
import android.location.Location
import com.syrera.habar.utils.ReligionUtils
import com.syrera.habar.utils.namaz.NamazNotificationHelper

class UpdateNamazesService : IntentService(TAG) {
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null || !ReligionUtils.isReligionOn())
            return
        val location: Location? = intent.getParcelableExtra(LOCATION_KEY)
        location?.let { NamazNotificationHelper.initJobs(location)}
    }

    companion object {
        val TAG: String = "#HABAR ${UpdateNamazesService::class.java.simpleName}"
        const val LOCATION_KEY: String = "com.google.android.location.LOCATION"
    }
}
