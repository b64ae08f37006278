/*
 * Exercises the user profile screen under Robolectric. Each test first builds a stored private
 * chat between the signed-in account and Bob, then opens Bob's profile for that chat and works one
 * control. The results are checked in the views, in the services the screen starts, in
 * BackendServer's notification flag, in the mute repository or in the stored messages. idleUntil
 * waits for the work the screen finishes after a click or after setup.
 */
package com.syrera.habar.profile

import android.support.v7.widget.Toolbar
import android.widget.CompoundButton
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.syrera.habar.MuteSettingsDialog
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.contacts.account
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.repositories.MuteRepositoryImpl
import com.syrera.habar.idleUntil
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UserProfileTest {

    @get:Rule
    val standIns = StandIns()

    /** Bob's profile as a private chat's title opens it; Bob was last online when he signed in, just now. */
    private fun profile(): UserProfileActivity {
        // The account made with me = true owns the dialog below and is one of its two occupants.
        val me = account("me", "+15550001", "Me Myself", me = true)
        val bob = account("bob", "+79161234567", "Bob Stone")
        // Each save is awaited before the activity is built, so the user, the dialog and the
        // message are stored by the time the screen sets up.
        UserHelper.save(bob).await()
        ChatHelper.saveDialog(QBChatDialog().apply {
            dialogId = "dialog-p"; type = QBDialogType.PRIVATE; userId = me.id; setOccupantsIds(listOf(me.id, bob.id))
        }).await()
        // m1 gives the chat a message, which clearChatDeletesItsMessages later expects to be gone.
        MessageHelper.save(QBChatMessage().apply { id = "m1"; dialogId = "dialog-p"; senderId = bob.id; body = "Hi"; dateSent = 1_700_000_000 }).await()
        val app = RuntimeEnvironment.getApplication()
        // Bob's id and "dialog-p" tie the profile to this chat, so the mute and clear tests act on
        // that dialog.
        return Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.getIntent(app, bob.id, "dialog-p")).setup().get()
    }

    @Test
    fun showsPhoneAndLastSeenAndCalls() {
        val activity = profile()
        // The stored +79161234567 is shown grouped, as +7 (916) 123-45-67.
        assertEquals("+7 (916) 123-45-67", activity.findViewById<TextView>(R.id.profile_phone_text).text.toString())
        // now is a function, called before and after the wait, so the subtitle still matches if
        // the minute turns over while waiting.
        val now = { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()) }
        val early = now()
        // The subtitle is not set yet when setup returns, so the test polls for it.
        idleUntil { activity.findViewById<Toolbar>(R.id.main_toolbar).subtitle != null }
        val subtitle = activity.findViewById<Toolbar>(R.id.main_toolbar).subtitle.toString()
        assertTrue(subtitle, subtitle in setOf(early, now()).map { activity.getString(R.string.LastEntryText, it) })

        // Both call buttons start BackgroundService and differ only in KEY_INCOMING_CALL_TYPE:
        // true for imageView6, false for imageView7.
        activity.findViewById<android.view.View>(R.id.imageView6).performClick()
        val call = shadowOf(activity).nextStartedService
        assertEquals(BackgroundService::class.java.name, call.component!!.className)
        assertEquals(true, call.getBooleanExtra("KEY_INCOMING_CALL_TYPE", false))
        // Idling lets the first click's pending work run; nextStartedService has already taken the
        // first intent, so the next read returns the second call.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The handset: a voice call.
        activity.findViewById<android.view.View>(R.id.imageView7).performClick()
        assertEquals(false, shadowOf(activity).nextStartedService.getBooleanExtra("KEY_INCOMING_CALL_TYPE", true))

        shadowOf(android.os.Looper.getMainLooper()).idle()
        // imageView5 closes the profile.
        activity.findViewById<android.view.View>(R.id.imageView5).performClick()
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun muteAndUnmuteReachTheServer() {
        val activity = profile()
        val dnd = activity.findViewById<CompoundButton>(R.id.profile_dnd_switch)
        // Checking the switch shows MuteSettingsDialog under the tag "muteDialog"; the mute is
        // applied only once its OK button is clicked.
        dnd.isChecked = true
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("muteDialog") as MuteSettingsDialog
        dialog.dialog.findViewById<TextView>(R.id.settingsMuteOkButton).performClick()
        // The server flag becomes "0" and a local mute record appears, and the test waits for each
        // separately.
        idleUntil { BackendServer.notificationsEnabled("dialog-p") == "0" }
        idleUntil { MuteRepositoryImpl().getByChatId("dialog-p") != null }

        // Unchecking unmutes without a dialog: the flag goes back to "1" and the record is
        // removed.
        dnd.isChecked = false
        idleUntil { BackendServer.notificationsEnabled("dialog-p") == "1" }
        idleUntil { MuteRepositoryImpl().getByChatId("dialog-p") == null }
    }

    @Test
    fun clearChatDeletesItsMessages() {
        val activity = profile()
        // Clearing asks first in a MaterialDialog; only its positive button deletes the chat's
        // messages.
        activity.findViewById<android.view.View>(R.id.chatCleanContainer).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil { MessageHelper.loadFromDB(ChatHelper.getChatById("dialog-p")!!).isEmpty() }
    }
}
