/*
 * Drives Alice's one-to-one chat screen end to end under Robolectric, with the StandIns rule
 * providing the server side. Each test builds the two users through ChatPeople and opens the chat
 * as Alice through ChatSending. It then acts on the views and checks both the rendered rows and
 * the dialog history fetched with QBRestChatService. A message shows in the list first and reaches
 * the history only after ChatSending.runJobs, so checks made before and after that call differ.
 * typingAndLastSeen swaps the RxJava computation scheduler for a TestScheduler, and resetHooks
 * undoes that after every test.
 */
package com.syrera.habar.chat

import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.graphics.PorterDuffColorFilter
import android.support.v4.content.ContextCompat
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.evernote.android.job.JobManager
import com.google.gson.JsonParser
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.QBServer
import com.quickblox.chat.listeners.QBChatDialogTypingListener
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.database.UserHelper
import com.syrera.habar.events.ConnectStateChanged
import com.syrera.habar.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.greenrobot.eventbus.EventBus
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.concurrent.TimeUnit

/** A one-to-one chat between Alice (this device) and Bob (the other side, on the stand-in). */
@RunWith(RobolectricTestRunner::class)
class ChatConversationTest {

    /**
     * Public so JUnit can apply it as a rule; the get target puts the annotation on the property's
     * getter, where JUnit looks for it.
     */
    @get:Rule
    val standIns = StandIns()

    /**
     * Runs after every test, so the computation scheduler installed by typingAndLastSeen does not
     * carry over to later tests in the same JVM.
     */
    @After
    fun resetHooks() = RxJavaHooks.reset()

    /**
     * Null when the row has no tvMessage view, so comparing it with a string is simply false for
     * such rows.
     */
    private fun text(row: View) = row.findViewById<TextView>(R.id.tvMessage)?.text?.toString()
    /**
     * Reads, through the Robolectric shadow, which drawable resource the status icon was created
     * from; tests compare it with the pending, done and done-all ids.
     */
    private fun status(row: View) = shadowOf(row.findViewById<ImageView>(R.id.ivStatus).drawable).createdFromResId
    /**
     * Fetches the stored messages afresh on every call, so it reflects whatever the sending jobs
     * have delivered so far.
     */
    private fun history(dialog: com.quickblox.chat.model.QBChatDialog) =
            QBRestChatService.getDialogMessages(dialog, QBRequestGetBuilder()).perform()

    @Test
    fun sendATextThatGoesPendingSentRead() {
        val two = ChatPeople.two()
        val dialog = two.dialog
        // Bob's chat connection is destroyed, so he is offline while Alice sends and only logs
        // back in later to read.
        two.bobChat.destroy()
        val chat = ChatSending.aliceOpens(two)
        idleUntil { chat.findViewById<TextView>(R.id.tvTitle).text.toString() == "Bob" }

        // The padding is deliberate: both the row and the stored body read "Hello Bob", so the
        // text is trimmed before it is shown and sent.
        ChatSending.send(chat, "  Hello Bob ")
        idleUntil { ChatSending.rows(chat).any { text(it) == "Hello Bob" } }
        // Before any job runs, the row carries the pending icon and the server history is still
        // empty.
        assertEquals(R.drawable.ic_pending_status_24dp, status(ChatSending.rows(chat).last()))
        assertTrue(history(dialog).isEmpty())

        // Running the queued jobs is what delivers the message; afterwards the history holds
        // exactly one message and the icon turns to done.
        ChatSending.runJobs()
        idleUntil { history(dialog).isNotEmpty() }
        val sent = history(dialog).single()
        assertEquals("Hello Bob", sent.body)
        idleUntil { status(ChatSending.rows(chat).last()) == R.drawable.ic_done_black_24dp }

        // Bob, offline until now, comes online and reads it: two ticks in the read colour.
        val bobChat = ChatPeople.logIn(two.bob)
        // Signs the REST session in as Alice again after Bob's login, so the history calls that
        // follow run as her.
        QBUsers.signIn(QBUser(two.alice.login, two.alice.password)).perform()
        // Bob marks the message read through his own copy of the dialog, bound to his chat
        // connection; onError rethrows so a failed call fails the test.
        QBServer.copy(dialog).apply { initForChat(bobChat) }.readMessage(sent, object : QBEntityCallback<Void> {
            override fun onSuccess(result: Void?, bundle: Bundle?) {}
            override fun onError(e: QBResponseException) = throw e
        })
        // Read state is shown by tinting the status icon with colorPrimary in SRC_ATOP mode; the
        // filter is compared by value with the icon's.
        val read = PorterDuffColorFilter(ContextCompat.getColor(chat, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
        idleUntil { ChatSending.rows(chat).last().findViewById<ImageView>(R.id.ivStatus).colorFilter == read }
        assertEquals(R.drawable.ic_done_all_black_24dp, status(ChatSending.rows(chat).last()))
    }

    @Test
    fun aTextWrittenOfflineGoesWhenTheNetworkComesBack() {
        val two = ChatPeople.two()
        val chat = ChatSending.aliceOpens(two)
        val connectivity = chat.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // With no active network the app sees no connection, so the job run below must leave the
        // history empty.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        ChatSending.send(chat, "Landed, no signal here")
        idleUntil { ChatSending.rows(chat).isNotEmpty() }
        ChatSending.runJobs()
        assertTrue(history(two.dialog).isEmpty())

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // What the app's connectivity receiver posts; it is registered with the JVM's first test application, so the test posts it.
        EventBus.getDefault().post(ConnectStateChanged(true))
        // A second job run after the connection event delivers the queued text, and the history
        // must hold it exactly once.
        ChatSending.runJobs()
        idleUntil { history(two.dialog).map { it.body } == listOf("Landed, no signal here") }
    }

    @Test
    fun replyToAMessage() {
        val two = ChatPeople.two()
        val dialog = two.dialog
        // Bob's message exists before Alice opens the chat, so it is already in the list she sees.
        ChatPeople.say(two.bobChat, dialog, "Lunch at noon?")
        val chat = ChatSending.aliceOpens(two)
        idleUntil { ChatSending.rows(chat).any { text(it) == "Lunch at noon?" } }

        // A long click selects the message and brings up the answer action; the answer bar must
        // then name Bob as its sender.
        ChatSending.rows(chat).last().findViewById<View>(R.id.container).performLongClick()
        chat.findViewById<View>(R.id.activity_chat_image_answer).performClick()
        assertEquals("Bob", chat.findViewById<AnswerInfoView>(R.id.answerInfo).messageSenderName)
        ChatSending.send(chat, "Yes")

        // The reply is a second row that quotes the first message and its sender above the answer
        // text.
        idleUntil { ChatSending.rows(chat).size == 2 }
        val reply = ChatSending.rows(chat).last()
        assertEquals("Lunch at noon?", reply.findViewById<TextView>(R.id.firstMessage).text.toString())
        assertEquals("Bob", reply.findViewById<TextView>(R.id.firstMessageSenderName).text.toString())
        assertEquals("Yes", reply.findViewById<TextView>(R.id.answerMessage).text.toString())
        ChatSending.runJobs()
        idleUntil { history(dialog).size == 2 }
        // The quote travels as a JSON string in the KEY_MESSAGE_SYSTEM_INFO property, holding
        // answer_text and a nested first_message object with its text.
        val info = JsonParser().parse(history(dialog).last().getProperty("KEY_MESSAGE_SYSTEM_INFO") as String).asJsonObject
        assertEquals("Yes", info["answer_text"].asString)
        assertEquals("Lunch at noon?", info["first_message"].asJsonObject["text"].asString)
    }

    @Test
    fun typingAndLastSeen() {
        val clock = TestScheduler()
        // The stop-typing delay therefore only passes when this clock is advanced by hand.
        RxJavaHooks.setOnComputationScheduler { clock }
        val two = ChatPeople.two()
        // Bob's copy of the dialog records each typing event it hears as text, which is compared
        // against Alice's id below.
        val bobDialog = QBServer.copy(two.dialog).apply { initForChat(two.bobChat) }
        val heard = mutableListOf<String>()
        bobDialog.addIsTypingListener(object : QBChatDialogTypingListener {
            override fun processUserIsTyping(dialogId: String?, userId: Int?) { heard += "typing $userId" }
            override fun processUserStopTyping(dialogId: String?, userId: Int?) { heard += "stopped $userId" }
        })
        val chat = ChatSending.aliceOpens(two)
        val subtitle = chat.findViewById<TextView>(R.id.tvSubTitle)
        idleUntil { subtitle.text.startsWith("last seen ") }
        // The subtitle reads "last seen" followed by two-digit hours and minutes, for example
        // "last seen 09:41".
        assertTrue(subtitle.text.toString(), Regex("last seen \\d\\d:\\d\\d").matches(subtitle.text))

        // Bob's typing notification turns the subtitle into "typing…", and his stop notification
        // brings "last seen" back.
        bobDialog.sendIsTypingNotification()
        idleUntil { subtitle.text.toString() == "typing…" }
        bobDialog.sendStopTypingNotification()
        idleUntil { subtitle.text.startsWith("last seen ") }

        // Alice types: Bob hears it, and a second later that she stopped.
        ChatSending.tapInput(chat)
        chat.findViewById<TextView>(R.id.etMessage).text = "Hi"
        idleUntil { heard == listOf("typing ${two.alice.id}") }
        // Advancing one second fires Alice's stop-typing notification; before that, only her
        // typing event has been heard.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        idleUntil { heard == listOf("typing ${two.alice.id}", "stopped ${two.alice.id}") }
    }

    @Test
    fun aBlankMessageIsNotSent() {
        val chat = ChatSending.aliceOpens(ChatPeople.two())
        val input = chat.findViewById<EditText>(R.id.etMessage)
        ChatSending.tapInput(chat)
        input.setText(" \t ")
        // Whitespace-only input is not sent: the text stays in the field, no row appears and no
        // job is scheduled.
        chat.findViewById<View>(R.id.chat_button_send).performClick()
        ChatSending.idle()
        assertEquals(" \t ", input.text.toString())
        assertTrue(ChatSending.rows(chat).isEmpty())
        assertTrue(JobManager.instance().allJobRequests.isEmpty())
    }
}
