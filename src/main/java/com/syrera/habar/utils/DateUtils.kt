/*
 * Date and duration helpers: formatting and UTC parsing of timestamps, conversion to the Umm
 * al-Qura calendar, minutes:seconds durations and scheduling offsets. getStartOfMMonth calls
 * toMDate for each day it checks, and toLentDateFormat(String) chains parseIsoDateString into the
 * Date formatter; the other helpers stand alone.
 */
package com.syrera.habar.utils

import android.os.SystemClock
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {

    private const val TAG = "#HABAR DateUtils"

    private val utcTimeZone: TimeZone = TimeZone.getTimeZone("GMT+00")
    const val ONE_DAY_IN_MILLS = 24 * 60 * 60 * 1000L
    const val ONE_HOUR_IN_MILLS = 60 * 60 * 1000L
    const val ONE_MINUTE_IN_MILLS = 60 * 1000L

    // walks back day by day until the first day of the Umm al-Qura month
    fun getStartOfMMonth(date: Date): Date {
        val calendar = Calendar.getInstance()
        // The input's time of day is kept; the loop takes one step per day back to the month
        // start.
        calendar.time = date
        while (true){
            if(toMDate(calendar.time).get(Calendar.DAY_OF_MONTH) == 1){
                break
            }
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }
        return calendar.time
    }

    fun toMediumStr(date: Date) : String{
        return SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault()).format(date)
    }

    /**
     * Expects seconds precision with no zone suffix and reads it as UTC; anything that fails to
     * parse returns null instead of throwing.
     */
    fun parseIsoDateString(strDate: String): Date? {
        return try{
            val pattern = "yyyy-MM-dd'T'HH:mm:ss"
            val format = SimpleDateFormat(pattern, Locale.getDefault())
            format.timeZone = utcTimeZone
            format.parse(strDate)
        } catch (e: Exception) {
            null
        }
    }

    fun toLentDateFormat(date: Date) : String{
        return SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(date)
    }

    fun toLentDateFormat(isoString: String?) : String?{
        // Null when the input is null or cannot be parsed.
        return isoString?.let { parseIsoDateString(it)?.let { it1 -> toLentDateFormat(it1) } }
    }


    fun toMDate(date: Date): UmmalquraCalendar {
        val calendar = UmmalquraCalendar()
        calendar.time = date
        return calendar
    }

    fun getDuration(startedAt: Long): String {
        // startedAt must come from SystemClock.elapsedRealtime; seconds are not zero-padded, so 65
        // seconds gives "1:5".
        val duration = (SystemClock.elapsedRealtime() - startedAt) / 1000

        val minutes = duration/60
        val seconds = duration-(duration/60)*60

        return "$minutes:${seconds}"
    }


    fun getDurationByDifference(difference: Long): String {
        // Same formatting from a millisecond difference; 125000 gives 125 s, shown as "2:5".
        val duration = difference / 1000

        val minutes = duration/60
        val seconds = duration-(duration/60)*60

        return "$minutes:${seconds}"
    }

    // time from now until the midpoint of the two times, shifted a week ahead if already passed
    fun getOffsetNotificationBetweenNamazes(firstNamazTime: Long, secondNamazTime: Long): Long {
        val actualTime: Long = System.currentTimeMillis()
        // Halving each time before adding gives the midpoint, off by at most a millisecond from
        // integer division.
        val offsetTime: Long = firstNamazTime / 2 + secondNamazTime / 2 - actualTime
        return if(offsetTime < 0){
            offsetTime + ONE_DAY_IN_MILLS * 7
        } else{
            offsetTime
        }
    }

    /**
     * Returns today, with the current time of day, if it is already Friday; otherwise it advances
     * one day at a time, at most six days.
     */
    fun getNearestFriday(): Calendar {
        val calendar = Calendar.getInstance()

        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY){
            calendar.add(Calendar.DAY_OF_WEEK, 1)
        }

        return calendar
    }
}
