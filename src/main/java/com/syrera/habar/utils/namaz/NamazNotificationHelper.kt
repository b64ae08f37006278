/*
 * Stores each prayer's alert settings in Prefs under keys suffixed with the prayer's Namaz
 * ordinal, and turns calculated prayer times into exact JobManager jobs. restartAllNamazes gets
 * one location, waits ten seconds, then hands it to initJobs. initJobs computes today's prayers
 * and schedules a before-reminder and a main alarm for each one, as its settings allow, followed
 * by a Friday reminder. Each job's delay comes from initNamazTime relative to now, and the
 * prayer's settings travel to the job as JSON extras. Jobs are cancelled by tag in
 * cancelAllNamazJobs, and the Friday job also by its stored id in clearFridayJob.
 */
package com.syrera.habar.utils.namaz

import android.location.Location
import android.util.Log

import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.extensions.toJson
import com.syrera.habar.location.HabarLocationManager
import com.syrera.habar.namaz.NamazManager
import com.syrera.habar.services.Namaz1AlarmJob
import com.syrera.habar.services.Namaz1BeforeAlarmJob
import com.syrera.habar.services.Namaz2AlarmJob
import com.syrera.habar.services.Namaz2BeforeAlarmJob
import com.syrera.habar.services.Namaz3AlarmJob
import com.syrera.habar.services.Namaz3BeforeAlarmJob
import com.syrera.habar.services.Namaz4AlarmJob
import com.syrera.habar.services.Namaz4BeforeAlarmJob
import com.syrera.habar.services.Namaz5AlarmJob
import com.syrera.habar.services.Namaz5BeforeAlarmJob
import com.syrera.habar.services.Namaz6AlarmJob
import com.syrera.habar.services.Namaz6BeforeAlarmJob
import com.syrera.habar.services.NamazAlarmJob
import com.syrera.habar.services.NamazJobHelper
import com.syrera.habar.services.RemindFridayAlarmJob
import com.syrera.habar.utils.DateUtils
import com.syrera.habar.utils.ReligionUtils
import com.pixplicity.easyprefs.library.Prefs

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

object NamazNotificationHelper {

    val TAG: String = "#HABAR ${NamazNotificationHelper::class.java.simpleName}"

    /**
     * Key prefixes; the per-prayer keys get the prayer's index appended, so the state of the third
     * prayer lives under namaz_state_key2.
     */
    private const val NAMAZ_STATE_KEY = "namaz_state_key"
    private const val NAMAZ_TITLE_KEY = "namaz_title_key"
    private const val NAMAZ_NOTIF_BEFORE_KEY = "namaz_notif_before_key"
    private const val NAMAZ_VIBRATION_KEY = "namaz_vibration_key"
    private const val NAMAZ_PATH_KEY = "namaz_path_key"
    private const val KEY_ID_FRIDAY_REMIND_JOB = "KEY_ID_FRIDAY_REMIND_JOB"
    private const val KEY_FRIDAY_NOTIFY = "prefs_friday_notificate"

    private val locationManager = HabarLocationManager.getInstance()

    fun saveNamazSettings(namaz: NamazSettings) {
        // Enum ordinals are what get stored, so reordering the NamazState or
        // NamazNotificationBeforeState constants changes how saved values are read back.
        val ordinal = Namaz.values().indexOf(namaz.namaz)
        Prefs.putInt("$NAMAZ_STATE_KEY$ordinal", namaz.namazState.ordinal)
        Prefs.putString("$NAMAZ_TITLE_KEY$ordinal", namaz.title)
        Prefs.putString("$NAMAZ_PATH_KEY$ordinal", namaz.path)
        Prefs.putInt("$NAMAZ_NOTIF_BEFORE_KEY$ordinal", namaz.notificationBeforeState.ordinal)
    }

    /**
     * Vibration defaults to on until the user saves a choice.
     */
    fun getNamazVibrationSettings(): Boolean = Prefs.getBoolean(NAMAZ_VIBRATION_KEY, true)

    fun saveNamazVibrationSettings(isChecked: Boolean) {
        Prefs.putBoolean(NAMAZ_VIBRATION_KEY, isChecked)
    }

    /**
     * Returns one entry per Namaz constant, in enum order; the loop index matches the ordinal
     * suffix used by saveNamazSettings. An unsaved prayer reads as MUTE, titled with the AzanMute
     * string, with no sound path and no before-reminder (NON).
     */
    fun getNamazSettings(): List<NamazSettings> {
        val namazesSettings: MutableList<NamazSettings> = ArrayList()
        Namaz.values().forEachIndexed { index, namaz ->
            val namazState =
                NamazState.values()[Prefs.getInt("$NAMAZ_STATE_KEY$index", NamazState.MUTE.ordinal)]
            val title =
                Prefs.getString("$NAMAZ_TITLE_KEY$index", HabarApp.getInstance().getString(R.string.AzanMute))
            val path =
                Prefs.getString("$NAMAZ_PATH_KEY$index", null)
            val notifBeforeState =
                NamazNotificationBeforeState.values()[Prefs.getInt("$NAMAZ_NOTIF_BEFORE_KEY$index",
                    NamazNotificationBeforeState.NON.ordinal
                )]
            namazesSettings.add(NamazSettings(namaz, namazState, title, notifBeforeState, path))
        }
        return namazesSettings
    }

    fun restartAllNamazes() {
        // Nothing is scheduled while the religion features are switched off.
        if (!ReligionUtils.isReligionOn()) return

        Log.d(TAG, "restart all namazes")

        val context = HabarApp.getInstance()
        // The location is used ten seconds after it arrives; a null location schedules nothing,
        // and an error is only printed.
        locationManager.getSingleLocation(context)
            .delay(10, TimeUnit.SECONDS)
            .subscribe({
                it?.let { location ->
                    initJobs(location)
                }
            }, {
                it.printStackTrace()
            })
    }

    fun initJobs(location: Location) {
        Log.d(TAG, "init all jobs")

        // The position in today's list plus one gives the 1-based prayer number that
        // NamazJobHelper.getTag maps to a job tag.
        NamazManager.calculateTodayNamazes(location.latitude, location.longitude)
            .today
            .forEachIndexed { index, namaz ->
                initJob(namaz, location, index + 1)
            }

        initFridayJob(location)
    }

    /**
     * Cancels by tag for six numbered prayers, in both the before and main variants, plus the
     * Friday reminder; the stored Friday job id is left in Prefs.
     */
    fun cancelAllNamazJobs() {
        Log.d(TAG, "cancel all jobs")

        JobManager.instance().apply {
            cancelAllForTag(RemindFridayAlarmJob.TAG)

            cancelAllForTag(Namaz1BeforeAlarmJob.TAG)
            cancelAllForTag(Namaz2BeforeAlarmJob.TAG)
            cancelAllForTag(Namaz3BeforeAlarmJob.TAG)
            cancelAllForTag(Namaz4BeforeAlarmJob.TAG)
            cancelAllForTag(Namaz5BeforeAlarmJob.TAG)
            cancelAllForTag(Namaz6BeforeAlarmJob.TAG)

            cancelAllForTag(Namaz1AlarmJob.TAG)
            cancelAllForTag(Namaz2AlarmJob.TAG)
            cancelAllForTag(Namaz3AlarmJob.TAG)
            cancelAllForTag(Namaz4AlarmJob.TAG)
            cancelAllForTag(Namaz5AlarmJob.TAG)
            cancelAllForTag(Namaz6AlarmJob.TAG)
        }
    }

    private fun initJob(
        namaz: NamazWithTime,
        location: Location,
        index: Int
    ) {
        // A before-reminder is scheduled only when an offset other than NON is chosen; a null tag
        // from getTag skips it.
        if (namaz.namazSettings.notificationBeforeState != NamazNotificationBeforeState.NON) {
            NamazJobHelper.getTag(index, true)?.let { tag ->
                val time = initNamazTime(
                    namaz = namaz,
                    location = location,
                    forBefore = true
                )
                val extras = getNamazAlarmParams(namaz, true)
                // setUpdateCurrent(true) replaces any pending job with the same tag, so
                // rescheduling does not stack duplicates.
                JobRequest.Builder(tag)
                    .setUpdateCurrent(true)
                    .setExact(time)
                    .setExtras(extras)
                    .build()
                    .schedule()
            }
        }
        // Only the NO state suppresses the main alarm, so a MUTE prayer still gets a job.
        if (namaz.namazSettings.namazState != NamazState.NO) {
            NamazJobHelper.getTag(index, false)?.let { tag ->
                val time = initNamazTime(namaz, location, false)
                val extras = getNamazAlarmParams(namaz, false)
                // The main alarm is scheduled only when the computed delay is positive.
                if (time > 0) {
                    JobRequest.Builder(tag)
                        .setUpdateCurrent(true)
                        .setExact(time)
                        .setExtras(extras)
                        .build()
                        .schedule()
                }
            }
        }
    }

    fun initFridayJob(location: Location) {
        // Because of this early return, the private overload's clearing branch is not reached from
        // here; prayers are computed for the nearest Friday.
        if (!Prefs.getBoolean(KEY_FRIDAY_NOTIFY, false)) return

        NamazManager.calculateDailyNamazes(
            DateUtils.getNearestFriday(),
            location.latitude,
            location.longitude
        )
            .today.apply {
                initFridayJob(this)
            }
    }

    private fun initFridayJob(namazes: List<NamazWithTime>) {
        if (!Prefs.getBoolean(KEY_FRIDAY_NOTIFY, false)) {
            clearFridayJob()
            return
        }

        // Needs at least three prayers; the reminder time comes from the second and third prayers
        // of that day.
        val time = DateUtils.getOffsetNotificationBetweenNamazes(
            namazes[1].date.time,
            namazes[2].date.time
        )

        // schedule() returns the job id, which is saved so clearFridayJob can cancel this exact
        // job.
        JobRequest.Builder(RemindFridayAlarmJob.TAG)
            .setUpdateCurrent(true)
            .setExact(time)
            .build()
            .schedule()
            .also {
                Log.d(TAG, "inited friday job with id = $it")
                Prefs.putInt(KEY_ID_FRIDAY_REMIND_JOB, it)
            }
    }

    fun clearFridayJob() {
        // A stored 0 (the default) means no Friday job was recorded, and only positive ids are
        // cancelled.
        val idJob = Prefs.getInt(KEY_ID_FRIDAY_REMIND_JOB, 0)
        if (idJob > 0) {
            Log.d(TAG, "cancelled friday job with id = $idJob")
            JobManager.instance().cancel(idJob)
        }
    }

    // Returns the delay in milliseconds from now until the namaz (or the reminder before it),
    // moving to the next day's namaz when today's has already passed.
    private fun initNamazTime(namaz: NamazWithTime, location: Location, forBefore: Boolean): Long {
        val selectTime = Calendar.getInstance().apply {
            time = namaz.date
            if (forBefore) {
                namaz.namazSettings.notificationBeforeState.minBefore?.let {
                    add(Calendar.MINUTE, -it)
                }
            }
        }

        // If the target is already past, tomorrow's time for the same prayer is used. For example,
        // with a 13:00 prayer, a 15-minute reminder and a current time of 12:50, the 12:45
        // reminder has passed, so tomorrow's reminder is chosen.
        if (selectTime.timeInMillis < Date().time) {
            selectTime.apply {
                add(Calendar.DAY_OF_MONTH, 1)
                // Indexing by Namaz ordinal assumes calculateDailyNamazes lists prayers in enum
                // order; the calendar, already moved forward a day, serves as the date.
                time = NamazManager.calculateDailyNamazes(this, location.latitude, location.longitude)
                    .today[namaz.namazSettings.namaz.ordinal].date
                // Setting time overwrote the earlier subtraction, so the reminder offset is
                // applied again.
                if (forBefore) {
                    namaz.namazSettings.notificationBeforeState.minBefore?.let {
                        add(Calendar.MINUTE, -it)
                    }
                }
            }
        }

        // For example, a 13:00 prayer with a 15-minute offset at 12:30 gives 12:45 minus 12:30, or
        // 900000 ms, which setExact uses as the delay.
        return selectTime.timeInMillis - Calendar.getInstance().timeInMillis
    }

    private fun getNamazAlarmParams(namaz: NamazWithTime, forBefore: Boolean = false): PersistableBundleCompat {
        return PersistableBundleCompat().apply {
            // The job receives whether it is the reminder, plus the prayer's settings serialized
            // to JSON through NamazSettingsForGson.
            putBoolean(NamazAlarmJob.ARG_BEFORE, forBefore)
            putString(NamazAlarmJob.ARG_NAMAZ, NamazSettingsForGson.of(namaz.namazSettings).toJson())
        }
    }
}
