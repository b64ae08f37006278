/*
 * Holds one call-history entry: the dialog, the message and the user it belongs to, and flags for
 * video, outgoing and missed. Its timestamp drives getTimeInFormat, which gives a relative label
 * for the first eleven minutes and afterwards the stored time text plus a clock time from
 * timeHourMin.
 */
package com.syrera.habar.calls

import android.annotation.SuppressLint
import android.content.Context
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

data class CallModel(val listId: List<Int>,
                val dialogId: String,
                val messageId: String,
                val userId: Int,
                val name: String,
                val time: String,
                val isVideoCall: Boolean,
                val isOutgoingCall: Boolean,
                val isMissingCall: Boolean,
                val timestamp: Long) : Serializable {

    /**
     * Minute thresholds in milliseconds. Each branch in getTimeInFormat covers the half-open range
     * from one threshold up to the next.
     */
    companion object {
        private val ONE_MIN = TimeUnit.MINUTES.toMillis(1)
        private val TWO_MIN = TimeUnit.MINUTES.toMillis(2)
        private val THREE_MIN = TimeUnit.MINUTES.toMillis(3)
        private val FOUR_MIN = TimeUnit.MINUTES.toMillis(4)
        private val FIVE_MIN = TimeUnit.MINUTES.toMillis(5)
        private val SIX_MIN = TimeUnit.MINUTES.toMillis(6)
        private val SEVEN_MIN = TimeUnit.MINUTES.toMillis(7)
        private val EIGHT_MIN = TimeUnit.MINUTES.toMillis(8)
        private val NINE_MIN = TimeUnit.MINUTES.toMillis(9)
        private val TEN_MIN = TimeUnit.MINUTES.toMillis(10)
        private val ELEVEN_MIN = TimeUnit.MINUTES.toMillis(11)
    }

    /**
     * Declared in the body, not the constructor, so it is left out of equals, hashCode, toString
     * and copy; a copy starts with an empty list.
     */
    val groupCallModels = ArrayList<CallModel>()
    internal val textVideoOrCall: String
        get() = if (isVideoCall) HabarApp.getInstance().getString(R.string.VideoCall) else HabarApp.getInstance().getString(R.string.AudioCall)

    internal val textOutgoingOrIncoming: String
        get() = if (isOutgoingCall) HabarApp.getInstance().getString(R.string.OutgoingCall) else HabarApp.getInstance().getString(R.string.IncomingCall)

    private var mTimeInFormat: String? = null

    /**
     * Elapsed time is measured against the device clock on every call, so the label moves on as
     * time passes. For example, a call 150 000 ms ago is below THREE_MIN and gives CallTwoMin. A
     * timestamp in the future gives a negative difference and so CallJustNow.
     */
    fun getTimeInFormat(context: Context): String {
        val time = System.currentTimeMillis() - timestamp
        if (time < ONE_MIN)
            return context.getString(R.string.CallJustNow)
        else if (time < TWO_MIN)
            return context.getString(R.string.CallOneMin)
        else if (time < THREE_MIN)
            return context.getString(R.string.CallTwoMin)
        else if (time < FOUR_MIN)
            return context.getString(R.string.CallThreeMin)
        else if (time < FIVE_MIN)
            return context.getString(R.string.CallFourMin)
        else if (time < SIX_MIN)
            return context.getString(R.string.CallFiveMin)
        else if (time < SEVEN_MIN)
            return context.getString(R.string.CallSixMin)
        else if (time < EIGHT_MIN)
            return context.getString(R.string.CallSevenMin)
        else if (time < NINE_MIN)
            return context.getString(R.string.CallEightMin)
        else if (time < TEN_MIN)
            return context.getString(R.string.CallNineMin)
        else if (time < ELEVEN_MIN)
            return context.getString(R.string.CallTenMin)
        else
            return "${this.time}, $timeHourMin"
    }

    @get:SuppressLint("SimpleDateFormat")
    internal val timeHourMin: String
        get() {
            // "H" is a 24-hour hour with no leading zero, so 09:05 prints as 9:05 and 21:05 as
            // 21:05, in the default time zone.
            val format = SimpleDateFormat("H:mm", Locale.getDefault())
            val date = Date(timestamp)
            return format.format(date)
        }
}
