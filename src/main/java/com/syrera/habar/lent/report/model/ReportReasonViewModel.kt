/*
 * Pairs a complaint reason id with a checked flag and turns the id into a localized label.
 */
package com.syrera.habar.lent.report.model

import android.content.Context
import com.syrera.habar.R

data class ReportReasonViewModel (
        val id: Int,
        val isChecked: Boolean = false
) {
    /**
     * Looks up the label from string resources on each call; ids outside 1 to 8 give an empty
     * string, so id 9 shows as a blank label.
     */
    fun getName(context: Context) =
            when (id) {
                1 -> context.getString(R.string.Insult)
                2 -> context.getString(R.string.Porn)
                3 -> context.getString(R.string.Drugs)
                4 -> context.getString(R.string.Pedo)
                5 -> context.getString(R.string.Cruelty)
                6 -> context.getString(R.string.Extremism)
                7 -> context.getString(R.string.Suicide)
                8 -> context.getString(R.string.Spam)

                else -> ""
            }
}
