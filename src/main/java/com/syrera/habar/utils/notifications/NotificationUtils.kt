/*
 * Posts the app's notification through a shared builder. getDefaultNotificationBuilder sets the
 * icon, color, auto-cancel, sound and a tap action that opens HomeActivity.
 * showCloseAppNotification adds the text, and showNotify posts the result.
 */
package com.syrera.habar.utils.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.extensions.getNotificationManager
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.utils.SharedPrefsHelper

object NotificationUtils {

    /**
     * Resolved on first use, so HabarApp must already exist when a method here first runs.
     */
    private val context: Context by lazy {
        HabarApp.getInstance()
    }

    private val notificationManager: NotificationManager by lazy {
        HabarApp.getInstance().getNotificationManager()
    }

    fun showCloseAppNotification() {
        val notificationBuilder = getDefaultNotificationBuilder().setContentText(context.getString(R.string.PushRegisterAlert))

        showNotify(notificationBuilder)
    }

    private fun getDefaultNotificationBuilder(): NotificationCompat.Builder {
        val notificationIntent = Intent(context, HomeActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each build.
        val intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        var defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // A saved ringtone_group URI overrides the system default notification sound.
        if (SharedPrefsHelper.getInstance().has("ringtone_group"))
            defaultSound = Uri.parse(SharedPrefsHelper.getInstance().get<String>("ringtone_group"))

        // Sound defaults to on when message_audio_enabled was never saved, and false drops it
        // entirely.
        val enabled = SharedPrefsHelper.getInstance().get("message_audio_enabled", true)


        return NotificationCompat.Builder(context, "MAIN_NOTIFICATION_CHANEL_ID")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setAutoCancel(true)
            .setSound(if (enabled) defaultSound else null)
            .setContentIntent(intent)
    }

    private fun showNotify(notificationBuilder: NotificationCompat.Builder) {
        // With the fixed id 3, a new post replaces any notification still shown under that id.
        notificationManager.notify(3, notificationBuilder.build())
    }
}
