/*
 * Shared helpers for the namaz jobs: turning a namaz index into a job tag, building the common
 * notification and applying notification defaults. NamazAlarmJob and RemindFridayAlarmJob both
 * start from buildBaseNamazNotification. The namaz alarm then calls setNamazDefaults, which also
 * picks the Android 8+ channel.
 */
package com.syrera.habar.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.syrera.habar.R
import com.syrera.habar.extensions.getNotificationManager

object NamazJobHelper {
    /**
     * Index 1 to 6 selects the namaz, and forBefore chooses the before-alarm tag; any other index
     * gives null.
     */
    fun getTag(index: Int, forBefore: Boolean): String? {
        return if (forBefore) {
            when (index) {
                1 -> Namaz1BeforeAlarmJob.TAG
                2 -> Namaz2BeforeAlarmJob.TAG
                3 -> Namaz3BeforeAlarmJob.TAG
                4 -> Namaz4BeforeAlarmJob.TAG
                5 -> Namaz5BeforeAlarmJob.TAG
                6 -> Namaz6BeforeAlarmJob.TAG
                else -> null
            }
        } else {
            when (index) {
                1 -> Namaz1AlarmJob.TAG
                2 -> Namaz2AlarmJob.TAG
                3 -> Namaz3AlarmJob.TAG
                4 -> Namaz4AlarmJob.TAG
                5 -> Namaz5AlarmJob.TAG
                6 -> Namaz6AlarmJob.TAG
                else -> null
            }
        }
    }

    /**
     * Starts on the MAIN_NOTIFICATION_CHANEL_ID channel at maximum priority, titled with the app
     * name and cancelled when tapped. setNamazDefaults may later swap the channel.
     */
    fun buildBaseNamazNotification(context: Context): NotificationCompat.Builder =
            NotificationCompat.Builder(context,
                    "MAIN_NOTIFICATION_CHANEL_ID")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources,
                        R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(true)

    /**
     * Sets the defaults, and from Android 8 on, where the channel plays the sound and vibrates and keeps what it was
     * made with, a channel made for the sound and vibration that the defaults ask for.
     */
    fun NotificationCompat.Builder.setNamazDefaults(context: Context, defaults: Int): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val sound = defaults and Notification.DEFAULT_SOUND != 0
            val vibrate = defaults and Notification.DEFAULT_VIBRATE != 0
            // For example, DEFAULT_LIGHTS alone gives NAMAZ_SILENT and sound plus vibration gives
            // NAMAZ_SOUND_VIBRATE, so there are four channels in all.
            val id = "NAMAZ_" + (if (sound) "SOUND" else "SILENT") + (if (vibrate) "_VIBRATE" else "")
            // Creating a channel whose id already exists leaves its sound and vibration unchanged,
            // which is why the id carries those settings.
            context.getNotificationManager().createNotificationChannel(NotificationChannel(id,
                    context.getString(R.string.SettingsNamaz), NotificationManager.IMPORTANCE_DEFAULT).apply {
                if (!sound) setSound(null, null)
                enableVibration(vibrate)
            })
            setChannelId(id)
        }
        // Below Android 8, only these defaults shape sound, vibration and lights.
        return setDefaults(defaults)
    }
}
