package com.syrera.habar.chat

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.home.HomeActivity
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

    private fun row(list: RecyclerView, id: Int): String? =
            list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun showsLastMessageAndUnreadCountAndFollowsNewMessages() {
        val alice = ChatPeople.signUp("alice", "Alice")
        val bob = ChatPeople.signUp("bob", "Bob")
        val dialog = ChatPeople.dialog(bob, alice)
        val bobChat = ChatPeople.logIn(bob)
        ChatPeople.say(bobChat, dialog, "Hi")
        ChatPeople.say(bobChat, dialog, "Are you there?")
        ChatPeople.me(alice)
        // Bob is one of Alice's contacts, saved as the contacts sync saves them.
        UserHelper.save(bob).await()

        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.list_dialogs_chats)
        idleUntil { list.layout(0, 0, 1000, 2000); row(list, R.id.tvDialogLastMessage) == "Are you there?" }
        assertEquals("Bob", row(list, R.id.tvDialogName))
        assertEquals("2", row(list, R.id.tvDialogUnreadCount))

        ChatPeople.say(bobChat, dialog, "Hello again")
        idleUntil { list.layout(0, 0, 1000, 2000); row(list, R.id.tvDialogLastMessage) == "Hello again" }
        assertEquals("3", row(list, R.id.tvDialogUnreadCount))
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tvDialogUnreadCount).visibility)
    }

    @Test
    fun opensAChatFromTheList() {
        val alice = ChatPeople.signUp("alice", "Alice")
        val bob = ChatPeople.signUp("bob", "Bob")
        val dialog = ChatPeople.dialog(bob, alice)
        val bobChat = ChatPeople.logIn(bob)
        ChatPeople.say(bobChat, dialog, "Hi")
        ChatPeople.me(alice)
        UserHelper.save(bob).await()

        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.list_dialogs_chats)
        idleUntil { list.layout(0, 0, 1000, 2000); row(list, R.id.tvDialogLastMessage) == "Hi" }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val open = shadowOf(home).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, open).setup().get()
        idleUntil { chat.findViewById<TextView>(R.id.tvTitle).text.toString() == "Bob" }
    }
}
