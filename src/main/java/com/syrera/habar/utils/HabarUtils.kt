/*
 * Gathers app-wide helpers for phone number formatting, clipboard copying, device country lookup,
 * logout cleanup and screen measurement. The phone helpers share one PhoneNumberUtil that is
 * created on first use and then kept. The other helpers keep no state of their own and read either
 * the passed context or the application instance. logout is the only helper that changes stored
 * data: it clears preferences, the cached chat dialogs, the call service and scheduled jobs, then
 * deletes every row of six model types.
 */
package com.syrera.habar.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.TypedValue
import android.view.Display

import com.evernote.android.job.JobManager
import com.syrera.habar.HabarApp
import com.syrera.habar.database.AttachmentModel
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.Contact
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.MuteModel
import com.syrera.habar.database.UserModel
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.services.CallService
import com.pixplicity.easyprefs.library.Prefs

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

import org.jetbrains.anko.windowManager

object HabarUtils {
    private val TAG = "#HABAR " + HabarUtils::class.java.simpleName
    private var isLocationDialogShowed: Boolean = false
    /**
     * Stays null until the first getPhoneNumberUtil call and is never reset after that.
     */
    private var phoneNumberUtil: PhoneNumberUtil? = null

    /**
     * Checks the field again inside the lock on the class object, so callers that race past the
     * first check still share one instance.
     */
    private fun getPhoneNumberUtil(context: Context): PhoneNumberUtil {
        if (phoneNumberUtil == null) {
            synchronized(HabarUtils::class.java) {
                if (phoneNumberUtil == null) {
                    phoneNumberUtil = PhoneNumberUtil.createInstance(context)
                }
            }
        }
        return phoneNumberUtil!!
    }

    /**
     * Returns "Invalid number" for null input. It returns the input exactly as given when parsing
     * throws or libphonenumber rejects the number, and otherwise formats it in the requested
     * style, international by default.
     */
    fun formatPhoneNumber(phone: String?, context: Context,
                          format: PhoneNumberUtil.PhoneNumberFormat = PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL): String {
        if (phone == null) {
            return "Invalid number"
        }
        val phoneNumber: Phonenumber.PhoneNumber
        try {
            // Numbers without a country code are treated as Russian
            phoneNumber = getPhoneNumberUtil(context).parse(phone, "RU")
            if (!getPhoneNumberUtil(context).isValidNumber(phoneNumber)) {
                return phone
            }
        } catch (e: Exception) {
            return phone
        }
        return getPhoneNumberUtil(context).format(phoneNumber, format)
    }

    fun copyToClipboard(text: String, context: Context) {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text also serves as the clip's label.
        manager.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    /**
     * Can return an empty string when the SIM, the network and the locale all lack a country. The
     * telephony sources and the locale may also differ in letter case.
     */
    fun getDeviceCountry(): String {
        val manager = HabarApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // SIM country first, then network country, then the locale's country
        var country = manager.simCountryIso
        if (TextUtils.isEmpty(country)) {
            country = manager.networkCountryIso
        }
        if (TextUtils.isEmpty(country)) {
            country = HabarApp.getInstance().resources.configuration.locale.country
        }
        return country
    }

    fun logout() {
        // The event is logged before the preferences below are cleared.
        AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.LOGOUT.eventName)
        SharedPrefsHelper.getInstance().clear()
        Prefs.clear()
        ChatHelper.qbChatDialogs.clear()
        CallService.logout(HabarApp.getInstance())
        JobManager.instance().cancelAll()
        val data = HabarApp.getInstance().data
        // Each delete result is read with value(), so the tables are emptied one after another
        // within this call.
        listOf(AttachmentModel::class.java, ChatModel::class.java, Contact::class.java,
                MessageModel::class.java, UserModel::class.java, MuteModel::class.java)
                .forEach { data.delete(it).get().value() }
    }

    /**
     * The result depends on screen density, so 16 dp at density 2.0 gives 32 px.
     */
    fun dpToPixels(dp: Float, resources: Resources): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

    fun windowWidth(context: Context): Int {
        // Gives the default display's width in pixels, taken from getSize.
        val display: Display = context.windowManager.defaultDisplay
        val point = Point()
        display.getSize(point)
        return point.x
    }
}
