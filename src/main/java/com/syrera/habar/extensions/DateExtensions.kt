/*
 * Compares a Date with a reference time given in epoch milliseconds (defaulting to now) for same
 * day, previous day, same week or same month, using Calendar fields in the default time zone and
 * locale.
 */
package com.syrera.habar.extensions

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

fun Date.isToday(second: Long = System.currentTimeMillis()): Boolean {
    val today = Calendar.getInstance().apply { timeInMillis = second }
    val date = Calendar.getInstance().apply { timeInMillis = this@isToday.time }
    return today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)
}

fun Date.isYesterday(second: Long = System.currentTimeMillis()): Boolean {
    // Steps back exactly 24 hours, then matches year and day of year, so a reference on a year's
    // first day matches the previous year's last day.
    val yesterday = Calendar.getInstance().apply { timeInMillis = second.minus(TimeUnit.DAYS.toMillis(1)) }
    val date = Calendar.getInstance().apply { timeInMillis = this@isYesterday.time }
    return yesterday.get(Calendar.YEAR) == date.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)
}

fun Date.sameWeek(second: Long = System.currentTimeMillis()): Boolean {
    val today = Calendar.getInstance().apply { this.timeInMillis = second }
    val date = Calendar.getInstance().apply { this.timeInMillis = this@sameWeek.time }
    // Weeks follow the locale's first day of the week. Because the years must also be equal, a
    // week spanning New Year is split in two.
    return today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && today.get(Calendar.WEEK_OF_YEAR) == date.get(Calendar.WEEK_OF_YEAR)
}

fun Date.sameMonth(second: Long = System.currentTimeMillis()): Boolean {
    val today = Calendar.getInstance().apply { this.timeInMillis = second }
    val date = Calendar.getInstance().apply { this.timeInMillis = this@sameMonth.time }
    return today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && today.get(Calendar.MONTH) == date.get(Calendar.MONTH)
}
