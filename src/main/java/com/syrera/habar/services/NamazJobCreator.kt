/*
 * Maps a job tag to a new job instance for the Evernote job library. It covers six namaz alarm
 * jobs, six matching before-alarm jobs and the Friday reminder. Any other tag gives null, so this
 * creator runs nothing for it.
 */
package com.syrera.habar.services

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class NamazJobCreator : JobCreator {
    override fun create(tag: String): Job? {
        // Each branch's return leaves create at once. The tags must stay distinct, since the first
        // matching branch wins.
        return when (tag) {
            Namaz1AlarmJob.TAG ->
                return Namaz1AlarmJob()
            Namaz1BeforeAlarmJob.TAG ->
                return Namaz1BeforeAlarmJob()
            Namaz2AlarmJob.TAG ->
                return Namaz2AlarmJob()
            Namaz2BeforeAlarmJob.TAG ->
                return Namaz2BeforeAlarmJob()
            Namaz3AlarmJob.TAG ->
                return Namaz3AlarmJob()
            Namaz3BeforeAlarmJob.TAG ->
                return Namaz3BeforeAlarmJob()
            Namaz4AlarmJob.TAG ->
                return Namaz4AlarmJob()
            Namaz4BeforeAlarmJob.TAG ->
                return Namaz4BeforeAlarmJob()
            Namaz5AlarmJob.TAG ->
                return Namaz5AlarmJob()
            Namaz5BeforeAlarmJob.TAG ->
                return Namaz5BeforeAlarmJob()
            Namaz6AlarmJob.TAG ->
                return Namaz6AlarmJob()
            Namaz6BeforeAlarmJob.TAG ->
                return Namaz6BeforeAlarmJob()
            RemindFridayAlarmJob.TAG ->
                return RemindFridayAlarmJob()
            else -> null
        }

    }
}
