/*
 * Detects a device clock that disagrees with server time and offers a blocking dialog to fix it.
 * isBadTimestampError and isTimeBad are independent checks a caller can use. getBadTimestampDialog
 * builds, but does not show, the prompt that sends the user to date settings or closes the task.
 */
package com.syrera.habar.utils

import android.content.Intent
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue

object BadTimestampUtils {


    private const val CORRECT_HOURS_DIFFERENCE = 12L


    /**
     * Matches the whole message exactly; a null message or any other wording gives false.
     */
    fun isBadTimestampError(e: Throwable): Boolean {
        if (e.message == "base Bad timestamp") {
            return true
        }
        return false
    }

    /**
     * True when mills is at least 12 hours away from the device clock in either direction, so a
     * value exactly 12 hours ahead already counts as bad.
     */
    fun isTimeBad(mills: Long): Boolean {

        if((mills - Date().time).absoluteValue >= TimeUnit.HOURS.toMillis(CORRECT_HOURS_DIFFERENCE)){
            return true
        }

        return false
    }

    fun getBadTimestampDialog(activity: AppCompatActivity): MaterialDialog {
        // autoDismiss(false) keeps the dialog open after a button press, so after returning from
        // settings it stays until the caller dismisses it; cancelable(false) blocks back and
        // outside taps.
        val dialog = MaterialDialog.Builder(activity)
            .content(activity.getString(R.string.ErrorBadTime))
            .autoDismiss(false)
            .cancelable(false)
            .positiveText(R.string.OpenSettings)
            .negativeText(R.string.Exit)
            .onPositive { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
            }
            .onNegative { _, _ ->
                activity.finishAndRemoveTask()
            }
            .build()
        return dialog
    }
}
