/*
 * Posts the Friday reminder notification, built on the shared namaz notification. Tapping it opens
 * PostcardConfirmActivity with KEY_IS_NEED_OPEN_FRIDAY_REMIND set to true.
 */
package com.syrera.habar.services

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import com.evernote.android.job.Job
import com.syrera.habar.R
import com.syrera.habar.extensions.getNotificationManager
import com.syrera.habar.namaz.postcards.PostcardConfirmActivity
import java.util.Random

class RemindFridayAlarmJob : Job() {

    override fun onRunJob(params: Job.Params): Job.Result {
        Log.d(TAG, "run friday job")
        val intent = Intent(context, PostcardConfirmActivity::class.java)
        intent.putExtra("KEY_IS_NEED_OPEN_FRIDAY_REMIND",true)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A random request code keeps this PendingIntent apart from others for the same activity.
        // If two codes collide, FLAG_UPDATE_CURRENT replaces the extras.
        val pendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NamazJobHelper
                .buildBaseNamazNotification(context)
                .setContentIntent(pendingIntent)
                .setContentText(context.getString(R.string.namaz_friday_notificate_text))
                .build()

        // Id 4 differs from the namaz id 0, so the reminder and a namaz alert can show together,
        // and a later reminder replaces this one.
        context.getNotificationManager().notify(4, notification)
        return Result.SUCCESS
    }



    companion object {
        val TAG = "#HABAR ${RemindFridayAlarmJob::class.java.simpleName}"
    }
}
