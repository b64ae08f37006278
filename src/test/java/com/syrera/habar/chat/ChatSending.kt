package com.syrera.habar.chat

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.evernote.android.job.v21.PlatformJobService
import com.syrera.habar.R
import com.syrera.habar.idleUntil
import com.syrera.habar.keyboard.Keyboards
import com.syrera.habar.utils.SharedPrefsHelper
import com.quickblox.chat.QBChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.syrera.habar.await
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.services.CallService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Sending from an open chat in tests. The chat shows its send button (instead of the microphone) only while a
 * keyboard is up: the system keyboard is seen from the window's visible frame shrinking, which Robolectric never
 * does, so [open] picks the app's own keyboard (as Settings → keyboards does) and [send] taps the input, which
 * brings that keyboard panel up.
 */
object ChatSending {

    /**
     * Makes [user] the device's user and logs its chat in through CallService, started as the app's screens start
     * it, so the app's message status listener hears of deliveries and reads.
     */
    fun connect(user: QBUser) {
        QBUsers.signIn(QBUser(user.login, user.password)).perform()
        // A chat that ChatPeople logged in is closed: the app logs in by itself.
        QBChatService.getInstance().takeIf { it.isLoggedIn }?.destroy()
        ChatPeople.remember(user)
        val app = RuntimeEnvironment.getApplication()
        CallService.start(app, user)
        Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Opens [dialog] (saved as the chat list saves it) with the intent that the chat list or a contact sends. */
    fun openChat(dialog: QBChatDialog, keyboard: Int = Keyboards.English.ordinal): ChatActivity {
        val chat = ChatHelper.saveDialog(dialog).await()
        return open(Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
                .putExtra(ChatActivity.KEY_DIALOG_ID, chat.chatId).putExtra(ChatActivity.KEY_CHAT, chat), keyboard)
    }

    /** Alice's chat with Bob on her device: her chat logged in by the app, Bob one of her saved contacts. */
    fun aliceOpens(two: ChatPeople.Two, keyboard: Int = Keyboards.English.ordinal): ChatActivity {
        // android-job's manager outlives a test's application.
        JobManager.instance().cancelAll()
        connect(two.alice)
        UserHelper.save(two.bob).await()
        return openChat(two.dialog, keyboard)
    }

    /** Opens the chat screen with [intent] (built as the app's caller builds it), [keyboard] chosen in the settings. */
    fun open(intent: Intent, keyboard: Int = Keyboards.English.ordinal): ChatActivity {
        SharedPrefsHelper.getInstance().saveKeyBoard(keyboard)
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().visible().get()
    }

    /** Runs what is due on the main looper. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the chat's input, which brings the chosen keyboard up. */
    fun tapInput(chat: ChatActivity) {
        idle()
        val input = chat.findViewById<EditText>(R.id.etMessage)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            input.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        }
    }

    /** Types [text] into the open chat and taps send; the message is saved and its send job scheduled. */
    fun send(chat: ChatActivity, text: String) {
        val input = chat.findViewById<EditText>(R.id.etMessage)
        tapInput(chat)
        input.setText(text)
        chat.findViewById<View>(R.id.chat_button_send).performClick()
        idle()
        idleUntil { input.text.isEmpty() }
    }

    /** Runs the android-job jobs that are due, one after another, as the platform's job service starts them. */
    fun runJobs() {
        val service = Robolectric.buildService(PlatformJobService::class.java).create().get()
        for (request in JobManager.instance().allJobRequests) {
            val common = JobProxy.Common(service, JobCat("test"), request.jobId)
            val pending = common.getPendingRequest(true, true) ?: continue
            common.executeJobRequest(pending, null)
        }
    }

    /** Lays out the chat's message list and returns its rows' views, oldest first. */
    fun rows(chat: ChatActivity): List<View> {
        val list = chat.findViewById<RecyclerView>(R.id.rvMessages)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
