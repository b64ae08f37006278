/*
 * Drives phone registration against BackendServer, QBServer and TimeServer. start() sets the time
 * server's offset and the device's ANDROID_ID before building RegisterActivity, and enterPhone()
 * submits the number. The tests then follow the fragment in R.id.container from SignPhoneFragment
 * to ValidateCodeFragment to SelectNameFragment, and finally to HomeActivity. BackendServer's
 * recorded requests and the last code it issued let a test check what was sent and type the right
 * code. screen holds the controller from the latest start(), so a test can recreate, pause or
 * destroy that screen.
 */
package com.syrera.habar.register

import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import com.quickblox.chat.QBServer
import com.syrera.habar.R
import com.syrera.habar.await
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.rest.MainTransport
import com.syrera.habar.idleUntil
import com.syrera.habar.StandIns
import com.syrera.habar.stub.server.BackendServer
import com.syrera.habar.utils.SharedPrefsHelper
import android.os.Looper
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.stub.ntp.TimeServer
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @get:Rule
    val standIns = StandIns()

    /**
     * This is the number enterPhone builds from country code 7 and 9001234567; requests and
     * lastCode are matched against this string.
     */
    private val phone = "+79001234567"
    /**
     * Set by start(); reading it before start() throws.
     */
    private lateinit var screen: ActivityController<RegisterActivity>

    /** The registration screen as the tour's Register button opens it, with the time server [clockOffset] off. */
    private fun start(device: String = "device-a", clockOffset: Long = 0): RegisterActivity {
        // The clock offset is set before the activity exists, so the screen sees the skewed time
        // from its first moment.
        TimeServer.start(clockOffset)
        val app = RuntimeEnvironment.getApplication()
        // Two tests differ only in this value, so the same number can be asked for from device-b
        // after device-a.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        screen = Robolectric.buildActivity(RegisterActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RegisterActivity::class.java)).setup()
        return screen.get()
    }

    private fun RegisterActivity.enterPhone() {
        findViewById<EditText>(R.id.et_country_code).setText("7")
        findViewById<EditText>(R.id.tv_phone_number).setText("9001234567")
        findViewById<Button>(R.id.button_continue).performClick()
    }

    /**
     * The step on screen; tests poll its type to learn which step the flow has reached.
     */
    private fun RegisterActivity.fragment() = supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun newNumberRegistersSignsUpAndOpensHome() {
        val first = start()
        first.enterPhone()
        idleUntil { first.fragment() is ValidateCodeFragment }
        // Reaching the code step must have sent create_user carrying the number.
        assertTrue(BackendServer.requests().any { it.startsWith("POST /api/v1/auth/create_user") && it.contains(phone) })
        // lastCode is the code BackendServer issued for this number, so the entered code is
        // correct.
        first.findViewById<EditText>(R.id.et_sms_code_enter).setText(BackendServer.lastCode(phone))
        first.findViewById<Button>(R.id.button_confirm_sms_code).performClick()
        // no QuickBlox user yet: sign-in fails and the name step opens
        idleUntil { first.fragment() is SelectNameFragment }
        assertTrue(BackendServer.requests().any { it.startsWith("POST /api/v1/auth/sign_in") })
        // The most recent validate request carried the number.
        assertEquals(BackendServer.requests().last { it.contains("auth/validate") }.contains(phone), true)
        // The phone turns on the name step; the screen comes back on it.
        val activity = screen.recreate().get()
        assertTrue(activity.fragment() is SelectNameFragment)
        activity.findViewById<EditText>(R.id.fsn_et_name).setText("Amina")
        activity.findViewById<Button>(R.id.fsn_bv_next).performClick()
        // Home is started after sign-up finishes asynchronously; peek leaves the intent queued for
        // nextStartedActivity to read.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val saved = SharedPrefsHelper.getInstance().qbUser
        // single() also proves that only one chat user was made.
        assertEquals("Amina", QBServer.users.values.single().fullName)
        // The chat account gets the login the backend issued at the code step.
        assertTrue(QBServer.users.values.single().login.isNotEmpty())
        // The user kept in prefs is the one QBServer holds, and the phone and a non-empty password
        // were saved with it.
        assertEquals(QBServer.users.values.single().id, saved!!.id)
        assertEquals(phone, SharedPrefsHelper.getInstance().userPhone)
        assertFalse(SharedPrefsHelper.getUserPassword().isEmpty())
    }

    /** Leaving the screen while the code is on its way makes nothing of the answer. */
    @Test
    fun leavingBeforeTheCodeRequestAnswers() {
        start().enterPhone()
        // The screen is destroyed right after the click, while create_user may still be in flight.
        screen.pause().stop().destroy()
        // Waits until the client's OkHttp dispatcher has no running calls, so any answer has
        // arrived before the check.
        idleUntil { MainTransport.httpClientWithoutHabarInterceptor.dispatcher().runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing was started from the application, so the late answer opened no screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
    }

    private fun RegisterActivity.confirmCode(code: String?) {
        findViewById<EditText>(R.id.et_sms_code_enter).setText(code)
        findViewById<Button>(R.id.button_confirm_sms_code).performClick()
    }

    @Test
    fun numberOfAnotherDeviceMovesAfterConfirmation() {
        start("device-a").enterPhone()
        // Waits until device-a's request has produced a code, so the number is already in use when
        // device-b asks.
        idleUntil { BackendServer.lastCode(phone) != null }
        val activity = start("device-b")
        activity.enterPhone()
        // The number's being in use shows a MaterialDialog while the phone step is still on
        // screen; confirming it sends change_device.
        idleUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        assertTrue(activity.fragment() is SignPhoneFragment)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Advances the main looper 100 ms, so work the click posted with a delay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        idleUntil { activity.fragment() is ValidateCodeFragment }
        assertTrue(BackendServer.requests().last().startsWith("POST /api/v1/auth/change_device"))
        activity.confirmCode(BackendServer.lastCode(phone))
        idleUntil { activity.fragment() is SelectNameFragment }
    }

    @Test
    fun wrongCodeStaysAndResendWaitsAMinute() {
        val activity = start()
        activity.enterPhone()
        idleUntil { activity.fragment() is ValidateCodeFragment }
        val first = BackendServer.lastCode(phone)!!
        // Picks a code that cannot be the issued one: "0000" unless the issued code is "0000", in
        // which case "1111".
        activity.confirmCode(if (first == "0000") "1111" else "0000")
        // Once validate has answered and the looper is drained, the code step stays on screen and
        // sign_in is never sent.
        idleUntil { BackendServer.requests().any { it.contains("auth/validate") } }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.fragment() is ValidateCodeFragment)
        assertFalse(BackendServer.requests().any { it.contains("auth/sign_in") })

        val again = activity.findViewById<Button>(R.id.hfvc_send_again)
        // After 30 s of looper time the resend button is still disabled, and after 61 s it is
        // enabled: the lock ends between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertFalse(again.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(again.isEnabled)
        assertEquals(activity.getString(R.string.SendSMSAgain), again.text.toString())
        again.performClick()
        // A second create_user is the resend, and the button locks again afterwards.
        idleUntil { BackendServer.requests().count { it.contains("auth/create_user") } == 2 }
        idleUntil { !again.isEnabled }
    }

    @Test
    fun knownChatAccountSignsInWithoutTheNameStep() {
        // Runs the whole first test to make the chat account, then clears the prefs so the app
        // starts unregistered with the same number.
        newNumberRegistersSignsUpAndOpensHome()
        SharedPrefsHelper.getInstance().clear()
        val activity = start()
        activity.enterPhone()
        idleUntil { activity.fragment() is ValidateCodeFragment }
        activity.confirmCode(BackendServer.lastCode(phone))
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // There is still one QBServer user, so signing in reused it instead of making another.
        assertEquals(1, QBServer.users.size)
        assertEquals(QBServer.users.keys.single(), SharedPrefsHelper.getInstance().qbUser!!.id)
    }

    @Test
    fun wrongClockWarnsBeforeAnyRequest() {
        // A 13-hour offset; the warning appears right after start, with no number entered.
        val activity = start(clockOffset = TimeUnit.HOURS.toMillis(13))
        idleUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(activity.getString(R.string.ErrorBadTime), dialog.contentView!!.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        // The positive button opens the system date settings, and the dialog stays shown after it.
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aSignInRefusedForTheClockIsRetriedOnceTheClockIsSet() {
        val activity = start()
        activity.enterPhone()
        idleUntil { activity.fragment() is ValidateCodeFragment }
        // the device's clock is now a day off the chat service's, which refuses the sign-in
        TimeServer.start(TimeUnit.DAYS.toMillis(1))
        activity.confirmCode(BackendServer.lastCode(phone))
        idleUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.contentView?.text?.toString() == activity.getString(R.string.ErrorBadTime) }
        assertTrue(activity.fragment() is ValidateCodeFragment)
        // set right in the settings and back in the app, the sign-in is retried: no chat account yet, so the name step
        TimeServer.start(0)
        // Cycling back to resume with the clock reset to 0 retries the refused sign-in.
        screen.pause().stop().start().resume()
        idleUntil { activity.fragment() is SelectNameFragment }
    }
}
