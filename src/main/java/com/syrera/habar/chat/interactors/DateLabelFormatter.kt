/*
 * Builds a chat date label in the default locale. A date from today gives just the time, a date
 * from yesterday gives a localized yesterday string holding the time, and any other date gives the
 * day and the full month name.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.R
import com.syrera.habar.extensions.isToday
import com.syrera.habar.extensions.isYesterday
import com.syrera.habar.utils.ResourceUtils
import rx.functions.Func1
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object DateLabelFormatter : Func1<Date, String> {
    override fun call(date: Date): String {
        return if (date.isToday()) {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
        } else if (date.isYesterday()) {
            // The HH:mm time, such as 14:05, is passed as the format argument of the
            // LastActivityYesterday string.
            ResourceUtils.getString(R.string.LastActivityYesterday, SimpleDateFormat("HH:mm", Locale.getDefault()).format(date))
        } else {
            SimpleDateFormat("dd MMMM", Locale.getDefault()).format(date)
        }
    }
}
