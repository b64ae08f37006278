/*
 * Saves a user, a group dialog and a message through UserHelper, ChatHelper and MessageHelper,
 * waiting on each save with await, then reads them back through the same helpers. A second test
 * checks that a message whose system-info property is not valid JSON is still stored, as a plain
 * text message.
 */
package com.syrera.habar.database

import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.quickblox.users.model.QBUser
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.base.models.MessageType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** HabarApp's store, through the helpers the app saves with. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {

    @get:Rule
    val standIns = StandIns()

    @Test
    fun savesAChatAUserAndAMessageAndReadsThemBack() {
        val user = QBUser(7).apply {
            login = "alice"
            fullName = "Alice"
            phone = "+15550007"
            // Custom data that is not JSON is skipped, and the user is still saved.
            customData = "{not json"
        }
        // Each save is awaited so that the reads at the end run after every write has finished.
        UserHelper.save(user).await()
        val dialog = QBChatDialog().apply {
            dialogId = "dialog-1"
            name = "Tea"
            type = QBDialogType.GROUP
            userId = 7
            setOccupantsIds(listOf(7, 8))
        }
        ChatHelper.saveDialog(dialog).await()
        val message = QBChatMessage().apply {
            id = "message-1"
            dialogId = "dialog-1"
            senderId = 7
            body = "Hello"
            // dateSent is in seconds; the stored date below is in milliseconds, 1_700_000_000 ×
            // 1000 = 1_700_000_000_000.
            dateSent = 1_700_000_000
        }
        MessageHelper.save(message).await()

        assertEquals("Alice", UserHelper.getUserById(7)!!.fullName)
        val chat = ChatHelper.getChatById("dialog-1")!!
        assertEquals("Tea", chat.name)
        // The occupants read back as [7, 8], in the order they were set.
        assertEquals(listOf(7, 8), chat.occupants)
        val stored = MessageHelper.loadFromDB(chat).single()
        assertEquals("Hello", stored.text)
        assertEquals(1_700_000_000_000, stored.date.time)
    }

    @Test
    fun aMessageWithBrokenSystemInfoIsKeptAsText() {
        val message = QBChatMessage().apply {
            id = "message-2"
            dialogId = "dialog-2"
            senderId = 7
            body = "Hi"
            setProperty("KEY_MESSAGE_SYSTEM_INFO", "{broken")
        }
        MessageHelper.save(message).await()

        // Read by message id, since no dialog "dialog-2" was saved to load it through.
        val stored = MessageHelper.getMessageModelById("message-2")!!
        assertEquals("Hi", stored.text)
        assertEquals(MessageType.TEXT.code, stored.type)
    }
}
