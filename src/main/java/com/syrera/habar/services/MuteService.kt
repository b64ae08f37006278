/*
 * Clears mutes whose end time has passed, as a JobScheduler job. It reads all stored mutes and
 * keeps those that ended before now. It hands them as one list, with the session token, to the
 * repository's remote call. For each mute that call emits, it broadcasts a local
 * muteSettingsChanged message with the chat id and removes the mute locally. The chain runs on a
 * new thread, and jobFinished closes the job on completion or error.
 */
package com.syrera.habar.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.syrera.habar.database.MuteModel
import com.syrera.habar.database.repositories.MuteRepositoryImpl
import com.quickblox.auth.session.QBSessionManager
import rx.Observable
import rx.schedulers.Schedulers
import java.util.Date

class MuteService : JobService() {
    companion object {
        private val TAG = "#HABAR " + MuteService::class.java.simpleName
    }

    private var muteRepository = MuteRepositoryImpl()
    override fun onStartJob(params: JobParameters?): Boolean {
        try {
            // Nothing runs without an active QuickBlox session, and the job then returns false below.
            if (QBSessionManager.getInstance().sessionParameters != null) {
                val token = QBSessionManager.getInstance().token
                // toList emits one list even when no mute has expired, so the remote call still
                // runs, with an empty list.
                muteRepository.getAll()
                    .flatMap({ mutes -> Observable.from(mutes) })
                    .filter({ mute -> mute.endTime.before(Date()) })
                    .toList()
                    .flatMap({ mutes -> muteRepository.remoteSetMuteMode(mutes, token, 1) })
                    .flatMap({ mute ->
                        sendMuteOffBroadcastMessage(mute); muteRepository.remove(mute).toObservable(); })
                    .subscribeOn(Schedulers.newThread())
                    .subscribe({}, { error ->
                        Log.e(TAG, error.message, error)
                        jobFinished(params, false)
                    }, { jobFinished(params, false) })
                // True tells the scheduler that the work goes on until jobFinished is called.
                return true

            }
        } catch (ignore: Exception) {

        }
        return false

    }

    private fun sendMuteOffBroadcastMessage(mute: MuteModel) {
        val intent = Intent("muteSettingsChanged")
        intent.putExtra("muteSettingsChatId", mute.chatId )
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // False means a job stopped by the system is not rescheduled.
        return false
    }

}
