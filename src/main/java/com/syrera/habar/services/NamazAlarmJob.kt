/*
 * Shows the notification for a namaz alarm, either at its time or ahead of it. The job extras
 * carry the namaz settings as JSON under ARG_NAMAZ, plus an ARG_BEFORE flag. onRunJob passes them
 * to onHandleIntent, which rebuilds NamazSettings, reads the vibration setting and calls forBefore
 * or forNow, then asks NamazNotificationHelper to restart all namazes. forNow picks the sound per
 * NamazState and may play an azan file itself, while forBefore always uses the default sound. Both
 * post under notification id 0, so each namaz notification replaces the last one.
 */
package com.syrera.habar.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.FileProvider
import com.evernote.android.job.Job
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.github.piasy.rxandroidaudio.PlayConfig
import com.google.gson.Gson
import com.syrera.habar.R
import com.syrera.habar.extensions.getNotificationManager
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.services.NamazJobHelper.setNamazDefaults
import com.syrera.habar.utils.ActivityLifecycle
import com.syrera.habar.utils.namaz.Namaz
import com.syrera.habar.utils.namaz.NamazNotificationBeforeState
import com.syrera.habar.utils.namaz.NamazNotificationHelper
import com.syrera.habar.utils.namaz.NamazSettings
import com.syrera.habar.utils.namaz.NamazSettingsForGson
import com.syrera.habar.utils.namaz.NamazState
import com.syrera.habar.utils.player.AzanPlayerHelper
import java.io.File

open class NamazAlarmJob : Job() {
    override fun onRunJob(params: Params): Result {
        val extras = params.extras;
        onHandleIntent(extras)
        // Reports SUCCESS whatever the notification step did; a thrown exception is not caught
        // here.
        return Result.SUCCESS
    }

    private fun onHandleIntent(params: PersistableBundleCompat) {
        // ARG_NAMAZ must be present and hold a String, or the cast throws.
        val jsonNamaz: String = params.get(ARG_NAMAZ) as String;
        val namazSettingsForGson = Gson().fromJson(jsonNamaz, NamazSettingsForGson::class.java)
        // Each enum name in the JSON must match a constant, since valueOf throws on an unknown
        // name.
        namazSettingsForGson?.let { namaz ->
            val namazSettings = NamazSettings(
                    Namaz.valueOf(namaz.namaz),
                    NamazState.valueOf(namaz.namazState),
                    namaz.title,
                    NamazNotificationBeforeState.valueOf(namaz.notificationBeforeState),
                    namaz.path
            )
            val isVibrationEnabled = NamazNotificationHelper.getNamazVibrationSettings()

            val isFlagFor: Boolean = params.getBoolean(ARG_BEFORE, false) // true: notify before the namaz
            if (isFlagFor)
                forBefore(namazSettings, isVibrationEnabled)
            else
                forNow(namazSettings, isVibrationEnabled)
        }
        // Runs even when the JSON parsed to null, so the next alarms are set up after every run.
        NamazNotificationHelper.restartAllNamazes()
    }

    @SuppressLint("SetWorldReadable")
    private fun forNow(namaz: NamazSettings, isVibrationEnabled: Boolean) {
        val intent = Intent(context, HomeActivity::class.java)
            .putExtra("extra_azan", true)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is the current time cut to an Int, so each alarm gets its own
        // PendingIntent rather than reusing an earlier one.
        val pendingIntent = PendingIntent.getActivity(context, System.currentTimeMillis().toInt(),
                intent, 0)
        // Chooses a custom sound Uri and the notification defaults. AZAN gives the chosen file
        // with lights only, because the file is played separately. DEFAULT gives no Uri and system
        // sound plus lights, while NO and MUTE give lights only. For example, DEFAULT with
        // vibration on gives SOUND or LIGHTS or VIBRATE, which on Android 8 and later posts on the
        // NAMAZ_SOUND_VIBRATE channel.
        val (sound, defaults) = when (namaz.namazState) {
            NamazState.AZAN -> {
                val sound: Uri
                val file = File(namaz.path)
                // setReadable(true, false) makes the file readable by every user, not only its
                // owner.
                file.setReadable(true, false)
                // From API 24, file Uris cannot be passed to other apps. A FileProvider content
                // Uri with the authority packageName plus .provider is used instead, and system UI
                // is granted read access to it.
                if (Build.VERSION.SDK_INT < 24) {
                    sound = Uri.fromFile(file)
                } else {
                    sound = FileProvider.getUriForFile(context,
                            context.applicationContext.packageName + ".provider", file)
                    context.grantUriPermission("com.android.systemui", sound,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                sound to Notification.DEFAULT_LIGHTS
            }
            NamazState.DEFAULT -> {
                null to (Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
            }
            NamazState.NO, NamazState.MUTE -> {
                null to Notification.DEFAULT_LIGHTS
            }
        }
        val notification = NamazJobHelper
                .buildBaseNamazNotification(context)
                .setContentText(context.getString(namaz.namaz.titleResId))
                .setNamazDefaults(context, if (isVibrationEnabled) (defaults or Notification.DEFAULT_VIBRATE)
                else defaults)
                .setContentIntent(pendingIntent)
        // The delete intent is attached only while the app is in the background, so swiping the
        // notification away then reaches DeleteAzanNotificationBroadcastReceiver.
        if(ActivityLifecycle.getInstance().isBackground()) {
            notification
                    .setDeleteIntent(getDeleteIntent())
        }

        // The azan file goes to AzanPlayerHelper once, at full volume on both channels, instead of
        // being the notification sound. The name passed is the text after the last separator in
        // the Uri path.
        if (sound != null) {
            //just run sound
            val playConfig = PlayConfig
                    .uri(context, sound)
                    .looping(false)
                    .leftVolume(1F)
                    .rightVolume(1F)
                    .build()
            AzanPlayerHelper.play(playConfig,sound.path.substringAfterLast(File.separator))
        }
        context.getNotificationManager().notify(0, notification.build())
    }

    private fun getDeleteIntent(): PendingIntent {
        val intent = Intent(context, DeleteAzanNotificationBroadcastReceiver::class.java)
                .setAction(DeleteAzanNotificationBroadcastReceiver.NOTIFICATION_CANCELLED_ACTION)
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous delete PendingIntent and
        // makes a new one on each call.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }


    private fun forBefore(namaz: NamazSettings, isVibrationEnabled: Boolean) {
        val intent = Intent(context, HomeActivity::class.java)
                .putExtra("extra_azan", true)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(context, System.currentTimeMillis().toInt(),
                intent, 0)
        val notification = NamazJobHelper
                .buildBaseNamazNotification(context)
                .setContentText(context.getString(R.string.NamazNotifPrefix
                        , context.getString(namaz.namaz.titleResId)
                        , context.getString(namaz.notificationBeforeState.text)))

                .setNamazDefaults(context, if (isVibrationEnabled)
                    Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS
                else
                    Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent)
                .build()

        // Uses the same id 0 as forNow, so an early alert and the namaz alert replace each other.
        NotificationManagerCompat.from(context)
                .notify(0, notification)
    }

    companion object {
        /**
         * Keys of the job extras that onHandleIntent reads.
         */
        val ARG_NAMAZ = "ARG_NAMAZ"
        val ARG_BEFORE = "ARG_BEFORE"
    }
}
