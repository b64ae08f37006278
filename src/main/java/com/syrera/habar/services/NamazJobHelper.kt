package com.syrera.habar.services

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v4.app.NotificationCompat
import com.syrera.habar.R

object NamazJobHelper {
    /**
     * Only indexes 1 to 6 have tags; anything else gives null. forBefore selects the
     * advance-notice variant.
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
     * On Android 8+ this channel id must match a created channel or the notification is not shown.
     * Callers add the text and intent; auto-cancel dismisses it on tap.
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
}
