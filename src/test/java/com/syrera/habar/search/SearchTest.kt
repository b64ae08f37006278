/*
 * Tests SearchActivity. searchScreen() stores the user, two more users, a group and two messages,
 * then opens the screen. Each test submits a query through the SearchView and reads rows from a
 * RecyclerView that list() lays out by hand. Results are grouped into sections for chats, messages
 * and users, each with a header row. Clicking a result starts ChatActivity, and the intent's
 * extras say which dialog and message to open.
 */
package com.syrera.habar.search

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.TextView
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.quickblox.users.model.QBUser
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.contacts.account
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @get:Rule
    val standIns = StandIns()

    /** My store: a group "Tea club" with a message about tea, and the users Teagan and Ann. */
    private fun searchScreen(): SearchActivity {
        val me = account("me", "+15550001", "Me Tea", me = true)
        UserHelper.save(me).await()
        // Teagan matches "tea" by name, and Ann matches only the "ann" query.
        UserHelper.save(QBUser(7).apply { login = "teddy"; fullName = "Teagan Ross"; phone = "+15550007" }).await()
        UserHelper.save(QBUser(8).apply { login = "ann"; fullName = "Ann"; phone = "+15550008" }).await()
        ChatHelper.saveDialog(QBChatDialog().apply {
            // The group is owned by user 7, and all three users are its occupants.
            dialogId = "dialog-1"; name = "Tea club"; type = QBDialogType.GROUP; userId = 7; setOccupantsIds(listOf(me.id, 7, 8))
        }).await()
        // Only m1 contains "tea", and in upper case, so the match must ignore case.
        for ((id, body) in listOf("m1" to "Green TEA at five?", "m2" to "See you")) MessageHelper.save(QBChatMessage().apply {
            this.id = id; dialogId = "dialog-1"; senderId = 7; this.body = body; dateSent = 1_700_000_000
        }).await()
        val app = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java)).setup().get()
    }

    /**
     * Measures the list and lays it out in fixed 1000 by 4000 bounds, so
     * findViewHolderForAdapterPosition has bound holders to return.
     */
    private fun SearchActivity.list() = findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
            .apply { measure(0, 0); layout(0, 0, 1000, 4000) }

    @Test
    fun findsChatsMessagesAndUsersAndOpensTheChatAtTheMessage() {
        val activity = searchScreen()
        activity.findViewById<SearchView>(R.id.toolbar_search_view).setQuery("tea", true)
        // Six rows: three headers, plus the group, m1 and Teagan; "Me Tea" matches too but is not
        // listed.
        idleUntil { activity.list().adapter!!.itemCount == 6 }

        // Chats, messages and users, each under its header; I am not among the users.
        val rows = (0 until 6).map { activity.list().findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals("Tea club", rows[1].findViewById<TextView>(R.id.tvDialogName).text.toString())
        assertEquals("Green TEA at five?", rows[3].findViewById<TextView>(R.id.tvText).text.toString())
        // Clicking the message opens its chat scrolled to it, with the query passed along for
        // highlighting.
        rows[3].performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("dialog-1", chat.getStringExtra(ChatActivity.KEY_DIALOG_ID))
        assertEquals("m1", chat.getStringExtra("KEY_MESSAGE_ID"))
        assertEquals("tea", chat.getStringExtra("KEY_MESSAGE_QUERY"))
        assertEquals(true, chat.getBooleanExtra("KEY_CHAT_FOR_SEARCH", false))
    }

    @Test
    fun aUserFoundWithoutAChatGetsANewPrivateChat() {
        val activity = searchScreen()
        activity.findViewById<SearchView>(R.id.toolbar_search_view).setQuery("ann", true)
        // Only a user matches: one header and one row.
        idleUntil { activity.list().adapter!!.itemCount == 2 }
        // Position 1 is Ann's row, right under the users header.
        activity.list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The new private chat is saved asynchronously; its id must match the one the intent
        // carried.
        idleUntil { ChatHelper.getPrivateDialogWithUser(8) != null }
        assertEquals(chat.getStringExtra(ChatActivity.KEY_DIALOG_ID), ChatHelper.getPrivateDialogWithUser(8)!!.chatId)
    }

    @Test
    fun aBlankQueryShowsNothing() {
        val activity = searchScreen()
        // Whitespace only: after idling, the list has no rows, not even headers.
        activity.findViewById<SearchView>(R.id.toolbar_search_view).setQuery("   ", true)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, activity.list().adapter!!.itemCount)
    }
}
