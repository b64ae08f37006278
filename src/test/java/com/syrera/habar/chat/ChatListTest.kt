/*
 * Tests the chat tab's list on HomeActivity as Alice sees it. aliceHearsFrom sets up a dialog in
 * which another user has spoken, makes Alice the device user and opens the list through openList.
 * openList keeps the activity and the list in fields for the tests to use. row reads a text view
 * at adapter position 0 only, so each test has a single chat on screen. The tests cover unread
 * counts, opening a chat, a sender outside the contacts, and a dialog whose other user the server
 * no longer knows.
 */
package com.syrera.habar.chat

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.QBServer
import com.quickblox.chat.model.QBDialogType
import com.quickblox.chat.model.QBChatDialog
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.search.SearchActivity
import android.support.v7.widget.SearchView
import com.syrera.habar.idleUntil
import com.syrera.habar.await
import com.syrera.habar.database.UserHelper
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The chat list of HomeActivity's chat tab. */
@RunWith(RobolectricTestRunner::class)
class ChatListTest {

    @get:Rule
    val standIns = StandIns()

    /**
     * Set by openList; reading either field before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var home: HomeActivity
    private lateinit var list: RecyclerView

    /**
     * Null when position 0 has no view holder yet or its row lacks that view, so waits on it
     * simply keep polling.
     */
    private fun row(id: Int): String? =
            list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(id)?.text?.toString()

    /** Alice's chat list, opened once [name] (one of her contacts, if [contact]) said [lines] to her; returns [name]'s chat. */
    private fun aliceHearsFrom(name: String, vararg lines: String, contact: Boolean = true): Pair<QBChatService, QBChatDialog> {
        val alice = ChatPeople.signUp("alice", "Alice")
        val other = ChatPeople.signUp(name.toLowerCase(), name)
        val dialog = ChatPeople.dialog(other, alice)
        val chat = ChatPeople.logIn(other)
        // Lines are said in order, so the last one is what the list must show.
        lines.forEach { ChatPeople.say(chat, dialog, it) }
        ChatPeople.me(alice)
        // A contact is saved as the contacts sync saves them.
        if (contact) UserHelper.save(other).await()
        // lines.last() throws on an empty vararg, so at least one line must be passed.
        openList(lines.last())
        return chat to dialog
    }

    /** The device user's chat list, once its first row shows [lastMessage]. */
    private fun openList(lastMessage: String) {
        val app = RuntimeEnvironment.getApplication()
        home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        list = home.findViewById(R.id.list_dialogs_chats)
        // Laying out inside each poll rebinds the rows, so the first row reflects updates before
        // it is read.
        idleUntil { list.layout(0, 0, 1000, 2000); row(R.id.tvDialogLastMessage) == lastMessage }
    }

    @Test
    fun showsLastMessageAndUnreadCountAndFollowsNewMessages() {
        val (bobChat, dialog) = aliceHearsFrom("Bob", "Hi", "Are you there?")
        assertEquals("Bob", row(R.id.tvDialogName))
        // Two unread lines give the count "2"; another message moves it to the first row's last
        // line and raises the count to "3".
        assertEquals("2", row(R.id.tvDialogUnreadCount))

        ChatPeople.say(bobChat, dialog, "Hello again")
        idleUntil { list.layout(0, 0, 1000, 2000); row(R.id.tvDialogLastMessage) == "Hello again" }
        assertEquals("3", row(R.id.tvDialogUnreadCount))
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tvDialogUnreadCount).visibility)
    }

    @Test
    fun opensAChatFromTheList() {
        aliceHearsFrom("Bob", "Hi")
        // Clicking the row starts ChatActivity, which is then built from that very intent.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val open = shadowOf(home).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, open).setup().get()
        idleUntil { chat.findViewById<TextView>(R.id.tvTitle).text.toString() == "Bob" }
    }

    @Test
    fun aChatWithSomeoneOutsideTheAddressBookShowsTheirNameInTheListAndTheSearch() {
        val (danChat, dialog) = aliceHearsFrom("Dan", "Hi", contact = false)
        // A message that comes while the list shows is stored, so the search finds it.
        ChatPeople.say(danChat, dialog, "Landing at nine")
        idleUntil { list.layout(0, 0, 1000, 2000); row(R.id.tvDialogLastMessage) == "Landing at nine" }
        // The name shows even though Dan was never saved as a contact.
        assertEquals("Dan", row(R.id.tvDialogName))
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idleUntil { chat.findViewById<TextView>(R.id.tvTitle).text.toString() == "Dan" }

        shadowOf(home).clickMenuItem(R.id.menu_base_search_text)
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent).setup().get()
        search.findViewById<SearchView>(R.id.toolbar_search_view).setQuery("landing", true)
        val hits = search.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
        // Searching for "landing" gives two items, and the second one names Dan's chat.
        idleUntil { hits.layout(0, 0, 1000, 2000); hits.adapter!!.itemCount == 2 }
        assertEquals("Dan", hits.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tvChatName).text.toString())
    }

    @Test
    fun aChatWhoseOtherUserTheServiceNoLongerKnowsShowsItsStoredName() {
        val alice = ChatPeople.signUp("alice", "Alice")
        val eve = ChatPeople.signUp("eve", "Eve")
        val eveChat = ChatPeople.logIn(eve)
        // Eve creates a private dialog with an explicit name, then is removed from the server's
        // users, so the list has only that stored name to show.
        val dialog = QBRestChatService.createChatDialog(QBChatDialog().apply {
            type = QBDialogType.PRIVATE
            name = "Eve's chat"
            setOccupantsIds(listOf(alice.id))
        }).perform()
        ChatPeople.say(eveChat, dialog, "Bye")
        QBServer.users.remove(eve.id)
        ChatPeople.me(alice)
        openList("Bye")
        assertEquals("Eve's chat", row(R.id.tvDialogName))
    }
}
