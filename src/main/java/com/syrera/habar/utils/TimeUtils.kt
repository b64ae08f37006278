package com.syrera.habar.utils

import android.util.Log

import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.extensions.isToday
import com.syrera.habar.extensions.sameWeek

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats timestamps for chat display as clock time, day labels, per-day header ids and local
 * times for server strings. All formats use the default locale.
 */
object TimeUtils {

  private val TAG = "TimeUtils"

  private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

  fun getTime(milliseconds: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(milliseconds))

  /**
   * Shows the localized "today" label first, then a weekday name within the same week, and
   * otherwise a full date ending in a literal "г.".
   */
  fun getDate(milliseconds: Long): String = when {
    Date(milliseconds).isToday() -> HabarApp.getInstance().getString(R.string.Today)
    Date(milliseconds).sameWeek() -> SimpleDateFormat("EEEE", Locale.getDefault()).format(Date(milliseconds))
    else -> SimpleDateFormat("dd MMMM yyyy г.", Locale.getDefault()).format(Date(milliseconds))
  }

  /**
   * Every moment of one day gives the same number. Because the day comes first, the numbers do not
   * sort by time.
   */
  fun getDateAsHeaderId(milliseconds: Long): Long = SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(Date(milliseconds)).toLong()

  /**
   * The parse needs a numeric zone offset after the seconds. On a ParseException it logs and
   * returns "Invalid date".
   */
  fun convertServerTimeToHuman(serverTime: String): String {

    val serverDtFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())

    try {
      return dateTimeFormat.format(serverDtFormat.parse(serverTime))
    } catch (e: ParseException) {
      Log.e(TAG, "Error while parsing $serverTime")
    }

    return "Invalid date"
  }
}
