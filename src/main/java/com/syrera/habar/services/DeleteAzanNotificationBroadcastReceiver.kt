package com.syrera.habar.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syrera.habar.utils.player.AzanPlayerHelper

/**
 * Swiping away the namaz notification (NamazAlarmJob's delete intent) stops the azan it plays.
 */
class DeleteAzanNotificationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == NOTIFICATION_CANCELLED_ACTION) AzanPlayerHelper.stopPlay()
    }

    companion object {
        const val NOTIFICATION_CANCELLED_ACTION = "com.syrera.habar.NOTIFICATION_CANCELLED"
    }
}
