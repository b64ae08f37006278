/*
 * On any broadcast it receives, whatever the action, it calls
 * NamazNotificationHelper.restartAllNamazes and starts FetchLocationService, so namaz jobs and the
 * location are set up again.
 */
package com.syrera.habar.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syrera.habar.location.FetchLocationService
import com.syrera.habar.utils.namaz.NamazNotificationHelper

class RebootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, i: Intent) {

        NamazNotificationHelper.restartAllNamazes()
        context.startService(Intent(context, FetchLocationService::class.java))
    }
}
