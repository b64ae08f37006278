/*
 * Tests what Alice does with messages in her chat with Bob: forwarding, copying, deleting, sharing
 * a sticker, clearing and paging back through history. chatAfter has Bob send the given lines with
 * ascending timestamps and waits until the message list holds them, up to fifty, which is the
 * first page the chat loads. Selection starts with a long click and grows with plain clicks, and
 * the toolbar actions act on every selected message. Server-side effects are checked through
 * history, which returns message bodies in stored order.
 */
package com.syrera.habar.chat

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.request.QBRequestGetBuilder
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.base.models.Sticker
import com.syrera.habar.base.select.SelectUserOrChatActivity
import com.syrera.habar.database.UserHelper
import com.syrera.habar.idleUntil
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

/** Alice's chat with Bob: what she does with its messages. */
@RunWith(RobolectricTestRunner::class)
class ChatMessagesTest {

    @get:Rule
    val standIns = StandIns()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Rows without a tvMessage view, such as a sticker row, are skipped.
     */
    private fun texts(chat: ChatActivity) = ChatSending.rows(chat).mapNotNull { it.findViewById<TextView>(R.id.tvMessage)?.text?.toString() }
    /**
     * Returns the clickable container of the first row showing that text; first throws when none
     * does.
     */
    private fun row(chat: ChatActivity, text: String) =
            ChatSending.rows(chat).first { it.findViewById<TextView>(R.id.tvMessage)?.text?.toString() == text }.findViewById<View>(R.id.container)
    private fun history(dialog: QBChatDialog) = QBRestChatService.getDialogMessages(dialog, QBRequestGetBuilder()).perform().map { it.body }

    /** Alice's chat with Bob, opened after Bob said [lines]. */
    private fun chatAfter(vararg lines: String): Pair<QBChatDialog, ChatActivity> {
        val two = ChatPeople.two()
        // Sent a second apart, over the last minutes.
        val start = System.currentTimeMillis() / 1000 - 600
        // With three lines they are dated 600, 599 and 598 seconds ago, so their order matches the
        // order written.
        lines.forEachIndexed { i, line -> ChatPeople.say(two.bobChat, two.dialog, line, start + i) }
        val chat = ChatSending.aliceOpens(two)
        // minOf caps the wait at 50: with 60 lines only the first 50 are loaded at first.
        idleUntil { chat.findViewById<RecyclerView>(R.id.rvMessages).adapter!!.itemCount == minOf(lines.size, 50) }
        return two.dialog to chat
    }

    @Test
    fun forwardMessagesToAnotherUserInTheOrderWritten() {
        val carol = ChatPeople.signUp("carol", "Carol")
        val (_, chat) = chatAfter("Meet at six", "Bring the map")
        // Carol is saved as a contact after the chat opens; the picker then lists two entries, one
        // of them Carol.
        UserHelper.save(carol).await()

        // A long click starts the selection and a plain click adds the second message, before the
        // resend action opens the picker.
        row(chat, "Meet at six").performLongClick()
        row(chat, "Bring the map").performClick()
        chat.findViewById<View>(R.id.activity_chat_image_resend).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(SelectUserOrChatActivity::class.java.name, pick.intent.component!!.className)
        val select = Robolectric.buildActivity(SelectUserOrChatActivity::class.java, pick.intent).setup().get()
        val users = select.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
        idleUntil { users.adapter?.itemCount == 2 }
        users.measure(0, 0); users.layout(0, 0, 1000, 2000)
        (0 until users.childCount).map { users.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.text_user_login).text.toString() == "Carol" }.performClick()
        select.findViewById<View>(R.id.fab_send_postcard).performClick()
        // The picker's result is handed back to the chat by hand, as the system would do when the
        // picker finishes.
        shadowOf(chat).receiveResult(pick.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)

        ChatSending.runJobs()
        val withCarol = QBRestChatService.getChatDialogs(null, QBRequestGetBuilder()).perform().single { carol.id in it.occupants }
        // The forwarded messages reach the dialog with Carol in the order written, not the order
        // selected.
        idleUntil { history(withCarol) == listOf("Meet at six", "Bring the map") }
        // The one chat it went to opens.
        idleUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == ChatActivity::class.java.name }
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        assertEquals(withCarol.dialogId, open.getStringExtra(ChatActivity.KEY_DIALOG_ID))
    }

    @Test
    fun copyThenDeleteSelectedMessages() {
        val (dialog, chat) = chatAfter("First", "Second", "Third")

        row(chat, "First").performLongClick()
        row(chat, "Third").performClick()
        // The toolbar counts two selected messages.
        assertEquals("2", chat.findViewById<TextView>(R.id.activity_chat_text_view_toolbar_select_count).text.toString())
        // A reply needs exactly one message.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.activity_chat_image_answer).visibility)
        chat.findViewById<View>(R.id.activity_chat_image_copy).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text joins the selected bodies in list order, each followed by CRLF, giving
        // "First\r\nThird\r\n"; copying also ends the selection.
        assertEquals("First\r\nThird\r\n", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(View.GONE, chat.findViewById<View>(R.id.activity_chat_container_toolbar_select).visibility)

        row(chat, "Second").performLongClick()
        chat.findViewById<View>(R.id.activity_chat_image_remove).performClick()
        val confirm = ShadowDialog.getLatestDialog() as MaterialDialog
        // The delete confirmation names the sender; after confirming, the message is gone from
        // both the list and the server history.
        assertEquals("Delete the message from Bob", confirm.contentView!!.text.toString())
        confirm.getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil { texts(chat) == listOf("First", "Third") }
        assertEquals(listOf("First", "Third"), history(dialog))
    }

    @Test
    fun shareASelectedSticker() {
        val (_, chat) = chatAfter("Hi")
        // Sending sticker 3 adds a second row; once it is selected, copy is hidden and share goes
        // out through a chooser.
        chat.onStickerClick(Sticker(3))
        idleUntil { ChatSending.rows(chat).size == 2 }

        ChatSending.rows(chat).last().findViewById<View>(R.id.container).performLongClick()
        assertEquals(View.GONE, chat.findViewById<View>(R.id.activity_chat_image_copy).visibility)
        chat.findViewById<View>(R.id.activity_chat_image_share).performClick()
        val chooser = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        // The shared file is an image/png whose name carries the sticker's id, here sticker_3.png.
        assertEquals("sticker_3.png", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
    }

    @Test
    fun clearTheHistory() {
        val (dialog, chat) = chatAfter("One", "Two")

        // Clearing from the chat's menu empties both the shown list and the server history.
        shadowOf(chat).clickMenuItem(R.id.menu_chat_clean)
        idleUntil { texts(chat).isEmpty() }
        assertTrue(history(dialog).isEmpty())
    }

    @Test
    fun olderMessagesLoadPageByPageWhenScrolledUp() {
        // Sixty lines, one more page's worth than the first load of 50.
        val (_, chat) = chatAfter(*(1..60).map { "Message $it" }.toTypedArray())
        val list = chat.findViewById<RecyclerView>(R.id.rvMessages)
        assertEquals(50, list.adapter!!.itemCount)

        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Scrolling to the top of the first 50 loads the older 10, so the adapter grows to 60.
        list.scrollToPosition(0)
        idleUntil { list.layout(0, 0, 1000, 1000); list.adapter!!.itemCount == 60 }
        // A second scroll to the top must show the oldest line, "Message 1", as the first row.
        list.scrollToPosition(0)
        idleUntil { list.layout(0, 0, 1000, 1000); list.getChildAt(0).findViewById<TextView>(R.id.tvMessage).text.toString() == "Message 1" }
    }
}
