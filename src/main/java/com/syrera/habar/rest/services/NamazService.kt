/*
 * Computes prayer times offline for a position. NamazOfflineCalculator gives each time as a
 * fractional hour of the day. getNamazWithTime turns that value into a Date on a given Calendar
 * day and pairs it with the NamazSettings entry at the same index. getNamazesOffline builds one
 * day, and getMonthlyNamazesOffline repeats that for each day of the Umm al-Qura month containing
 * the date. The only network call, holidays, goes through a Retrofit interface created on first
 * use.
 */
package com.syrera.habar.rest.services

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import com.syrera.habar.NamazOfflineCalculator
import com.syrera.habar.rest.MainTransport
import com.syrera.habar.rest.models.Holidays
import com.syrera.habar.rest.models.NamazDay
import com.syrera.habar.rest.models.NamazesDaily
import com.syrera.habar.utils.namaz.NamazNotificationHelper
import com.syrera.habar.utils.namaz.NamazSettings
import com.syrera.habar.utils.namaz.NamazWithTime
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import kotlin.math.floor
import retrofit2.Call
import retrofit2.http.GET

@Deprecated(message = "сетевые методы не используются, для получения молитв использовать NamazManager")
class NamazService {

    private interface NamazRest {
        @GET("namaz/holidays")
        fun holidays(): Call<Holidays>
    }

    companion object {


        /**
         * Cache behind service; it is filled on the first getter access and returned on each later
         * one.
         */
        private var sService: NamazRest? = null
        private val service: NamazRest
            get() {
                if (sService == null) {
                    sService = MainTransport.init(NamazRest::class.java)
                }
                return sService ?: throw  NullPointerException()
            }


        fun getHolidays(): Call<Holidays> {
            return service.holidays()
        }

        @Deprecated(message = "Использовать NamazManager для получения списков молитв")
        fun getNamazesOffline(timeInMills: Long = Calendar.getInstance().getTimeInMillis(), latitude: Double, longitude: Double): NamazesDaily {
            val calculator = NamazOfflineCalculator()
            val settings = NamazNotificationHelper.getNamazSettings()
            val doubles = calculator.getNamazesV2(timeInMills, latitude, longitude)
            val list = doubles.toMutableList()
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timeInMills
            // Drops the sixth calculated value so the rest pair by position: the value at list
            // index i gets namazSettings[i], and all of them share the calendar's date.
            list.removeAt(5)
            return NamazesDaily(list.mapIndexed { index, d -> getNamazWithTime(d, index, settings, calendar) })
        }

        private fun getNamazWithTime(namaz: Double, index: Int, namazSettings: List<NamazSettings>, calendar: Calendar): NamazWithTime {
            // Splits fractional hours: 13.75 gives hour 13 and minute round(0.75 * 60) = 45. A
            // value like 13.995 rounds to minute 60, which the lenient default Calendar rolls over
            // to 14:00.
            val hour = floor(namaz).toInt()
            val minute = Math.round((namaz - hour) * 60).toInt()

            // The same calendar is changed on every call. Only hour, minute and second are set, so
            // the date the caller chose stays.
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, 0)

            return NamazWithTime(namazSettings[index], calendar.time)
        }

        fun getFirstTomorrowNamaz(timeInMills: Long = Date().time, latitude: Double, longitude: Double): NamazWithTime {
            val calculator = NamazOfflineCalculator()
            val settings = NamazNotificationHelper.getNamazSettings()
            val namaz = calculator.getFirstTomorrowNamaz(timeInMills, latitude, longitude)
            val calendar = Calendar.getInstance()
            // Moves the date one day ahead by 86,400,000 ms. The next day's time is placed on that
            // day and paired with the first setting.
            calendar.timeInMillis = timeInMills + (24 * 60 * 60 * 1000)
            return getNamazWithTime(namaz, 0, settings, calendar)
        }

        fun getMonthlyNamazesOffline(latitude: Double, longitude: Double, date: Date): List<NamazDay> {
            val start = getStartOfHijriMonth(date)
            val namazesMonth = ArrayList<NamazDay>()
            val calendar = Calendar.getInstance()
            calendar.time = start
            val maxMDay = toMDate(calendar.time).getActualMaximum(UmmalquraCalendar.DATE)
            var reached = false
            // The range caps the loop at maxMDay + 1 iterations. It stops early once the advanced
            // date reaches Hijri day 1 again, so the days run from day 1 to the month's last.
            for (day in 0..maxMDay) {
                // The start is Hijri day 1, so the flag skips this check on the first pass. Seeing
                // day 1 again later means the next month has begun.
                if (reached && toMDate(calendar.time).get(UmmalquraCalendar.DATE) == 1) {
                    break
                }
                reached = true
                namazesMonth.add(NamazDay(calendar.time, getNamazesOffline(calendar.timeInMillis, latitude, longitude).today))
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }

            return namazesMonth
        }

        private fun getStartOfHijriMonth(date: Date): Date {
            val calendar = Calendar.getInstance()
            calendar.time = date
            // Steps back one Gregorian day at a time until the Umm al-Qura day of month is 1,
            // which takes at most 29 steps.
            while (toMDate(calendar.time).get(UmmalquraCalendar.DATE) != 1) {
                calendar.add(Calendar.DATE, -1);
            }
            return calendar.time
        }

        private fun toMDate(date: Date): UmmalquraCalendar {
            val cal = UmmalquraCalendar()
            cal.time = date
            return cal
        }
    }
}
