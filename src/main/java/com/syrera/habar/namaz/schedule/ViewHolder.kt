/*
 * Fills one schedule row with a day number, its Gregorian date and six prayer time slots. Each
 * slot shows its prayer's time through TimeUtils. A slot gets its own highlight drawable only when
 * that prayer is flagged as next.
 */
package com.syrera.habar.namaz.schedule

import android.annotation.SuppressLint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import com.syrera.habar.R
import com.syrera.habar.rest.models.NamazDayViewModel
import com.syrera.habar.utils.TimeUtils

import java.text.SimpleDateFormat
import java.util.Locale

class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    @SuppressLint("SetTextI18n")
    fun bind(position: Int, namazDay: NamazDayViewModel) {
        with(UmmalquraCalendar()) {
            time = namazDay.timestamp
        }
        // Position 3 yields "3 (", then the date formatted as dd MMM yyyy in the default locale,
        // then "г.)" with no space after the year.
        itemView.findViewById<TextView>(R.id.date).text = position.toString() + " (" + SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(namazDay.timestamp) + "г.)"
        // Indexes 0 to 5 are read below, so a day with fewer than six entries throws
        // IndexOutOfBoundsException.
        val list = namazDay.list
        // The background is set to null when the prayer is not flagged because holders are reused;
        // without this, a recycled row would keep the previous day's highlight.
        itemView.findViewById<TextView>(R.id.namaz1).background = if (list[0].isNextNamaz) ContextCompat.getDrawable(itemView.context, R.drawable.bg_namaz1) else null
        itemView.findViewById<TextView>(R.id.namaz2).background = if (list[1].isNextNamaz) ContextCompat.getDrawable(itemView.context, R.drawable.bg_namaz2) else null
        itemView.findViewById<TextView>(R.id.namaz3).background = if (list[2].isNextNamaz) ContextCompat.getDrawable(itemView.context, R.drawable.bg_namaz3) else null
        itemView.findViewById<TextView>(R.id.namaz4).background = if (list[3].isNextNamaz) ContextCompat.getDrawable(itemView.context, R.drawable.bg_namaz4) else null
        itemView.findViewById<TextView>(R.id.namaz5).background = if (list[4].isNextNamaz) ContextCompat.getDrawable(itemView.context, R.drawable.bg_namaz5) else null
        itemView.findViewById<TextView>(R.id.namaz6).background = if (list[5].isNextNamaz) ContextCompat.getDrawable(itemView.context, R.drawable.bg_namaz6) else null

        // Each time comes from the prayer's epoch milliseconds, formatted by TimeUtils.
        itemView.findViewById<TextView>(R.id.namaz1).text = TimeUtils.getTime(list[0].namaz.date.time)
        itemView.findViewById<TextView>(R.id.namaz2).text = TimeUtils.getTime(list[1].namaz.date.time)
        itemView.findViewById<TextView>(R.id.namaz3).text = TimeUtils.getTime(list[2].namaz.date.time)
        itemView.findViewById<TextView>(R.id.namaz4).text = TimeUtils.getTime(list[3].namaz.date.time)
        itemView.findViewById<TextView>(R.id.namaz5).text = TimeUtils.getTime(list[4].namaz.date.time)
        itemView.findViewById<TextView>(R.id.namaz6).text = TimeUtils.getTime(list[5].namaz.date.time)
    }
}
