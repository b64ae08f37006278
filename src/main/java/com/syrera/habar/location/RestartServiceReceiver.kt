/*
 * Starts FetchLocationService again whenever a broadcast reaches this receiver, whatever the
 * intent's action.
 */
package com.syrera.habar.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class RestartServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e(TAG, "onReceive")
        // Does nothing when context is null; the application context is used to build the service
        // intent.
        context?.startService(Intent(context.applicationContext, FetchLocationService::class.java))
    }

    companion object {

        private val TAG = "RestartServiceReceiver"
    }
}
