/*
 * Computes daily prayer times for a coordinate pair and pairs each time with its notification
 * settings in a NamazWithTime. The instance caches today's and tomorrow's lists. calculateNamazes
 * must run once before getActualNamazes returns anything, and after that the getter recomputes
 * from the stored coordinates on every call. The companion does the per-day work, turning
 * PrayTime's fractional hours into dates on a Calendar, and a monthly variant repeats that work
 * day by day.
 */
package com.syrera.habar.namaz

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import com.syrera.habar.PrayTime
import com.syrera.habar.rest.models.NamazDay
import com.syrera.habar.rest.models.NamazesDaily
import com.syrera.habar.utils.DateUtils
import com.syrera.habar.utils.namaz.NamazNotificationHelper
import com.syrera.habar.utils.namaz.NamazSettings
import com.syrera.habar.utils.namaz.NamazWithTime
import java.util.Calendar
import java.util.Date
import kotlin.math.floor

class NamazManager private constructor() {

    var isInited = false

    private var todayNamazes: NamazesDaily? = null
    private var tomorrowNamazes: NamazesDaily? = null

    private var lat: Double = 0.0
    private var lng: Double = 0.0

    fun calculateNamazes(lat: Double, lng: Double) {
        this.lat = lat
        this.lng = lng
        todayNamazes = calculateTodayNamazes(lat, lng)
        tomorrowNamazes = calculateTomorrowNamazes(lat, lng)
        isInited = true
    }

    fun getActualNamazes(takeHalfHour: Boolean = true): NamazesDaily? {
        if (!isInited) return null
        calculateNamazes(lat, lng)
        // With takeHalfHour, the switch comes 1800000 ms (30 minutes) after today's last prayer,
        // so a last prayer at 20:00 keeps today's list until 20:30.
        val nextDayTime = if (takeHalfHour) todayNamazes!!.today.last().date.time + 1800000 else todayNamazes!!.today.last().date.time
        return if (System.currentTimeMillis() > nextDayTime) tomorrowNamazes else todayNamazes
    }

    companion object {

        val TAG = "#HABAR " + NamazManager::class.java.simpleName

        @JvmField
        var instance: NamazManager? = null

        fun getInstance(): NamazManager {
            if (instance == null) {
                instance = NamazManager()
            }
            return instance!!
        }

        /**
         * Falls back to the last entry, not null, when no entry is after time.
         */
        fun getClosestNamaz(namazes: NamazesDaily, time: Long): NamazWithTime = namazes.today.firstOrNull { it.date.time > time } ?: namazes.today.last()

        fun calculateTodayNamazes(lat: Double, lng: Double): NamazesDaily = calculateDailyNamazes(Calendar.getInstance(), lat, lng)

        private fun calculateTomorrowNamazes(lat: Double, lng: Double): NamazesDaily {
            val tomorrow = Calendar.getInstance()
            tomorrow.timeInMillis += 24 * 3600 * 1000
            return calculateDailyNamazes(tomorrow, lat, lng)
        }

        fun calculateDailyNamazes(calendar: Calendar, lat: Double, lng: Double): NamazesDaily {
            val timeToCalculate = calendar.timeInMillis
            val namazDoubles = PrayTime().calc(timeToCalculate, lat, lng).toMutableList()
            val namazSettings = NamazNotificationHelper.getNamazSettings()

            // remove namaz moment
            namazDoubles.removeAt(5)

            // Indices count after the removal, so original entry 6 is paired with
            // namazSettings[5]; the settings list needs at least as many entries as there are
            // remaining times.
            return NamazesDaily(namazDoubles.mapIndexed { index, namaz -> getNamazWithTime(namaz, index, namazSettings, calendar) })
        }

        fun getMonthlyNamazesOffline(latitude: Double, longitude: Double, date: Date): List<NamazDay> {
            val startOfMonth = DateUtils.getStartOfMMonth(date)
            val namazDays = mutableListOf<NamazDay>()

            val calendar = Calendar.getInstance()
            calendar.time = startOfMonth
            val calendarInHijri: Calendar = UmmalquraCalendar()
            calendarInHijri.time = calendar.time
            val hijriDaysInMonth = calendarInHijri.getActualMaximum(Calendar.DAY_OF_MONTH)

            var muharramPassed = false
            // The inclusive range allows hijriDaysInMonth + 1 days, but the loop stops at the
            // second date whose toMDate day of month is 1, keeping the first such date.
            for (i in 0..hijriDaysInMonth) {
                if (DateUtils.toMDate(calendar.time).get(Calendar.DAY_OF_MONTH) == 1) {
                    if (muharramPassed) {
                        break
                    } else {
                        muharramPassed = true
                    }
                }
                // Captured before the call below rewrites the calendar's hour and minute.
                val dateOfThe = calendar.time
                namazDays.add(NamazDay(dateOfThe, calculateDailyNamazes(calendar, latitude, longitude).today))
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            return namazDays

        }

        private fun getNamazWithTime(namaz: Double, position: Int, namazSettings: List<NamazSettings>, calendar: Calendar): NamazWithTime {
            val hours = floor(namaz).toInt()
            // 13.75 gives 13:45; a fraction near 1 can round to 60, which a lenient Calendar
            // carries into the next hour.
            val minutes = Math.round((namaz - hours) * 60).toInt()

            calendar.set(Calendar.HOUR_OF_DAY, hours)
            calendar.set(Calendar.MINUTE, minutes)
            calendar.set(Calendar.SECOND, 0)

            // calendar.time returns a new Date, so each entry keeps its own moment although one
            // Calendar is reused for every entry.
            return NamazWithTime(namazSettings[position], calendar.time)
        }
    }
}
