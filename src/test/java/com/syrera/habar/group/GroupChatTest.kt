/*
 * Exercises group chats end to end against QBServer and BackendServer. people signs up Alice, Bob,
 * Carol and any extra names through ChatPeople, makes Alice the device user, saves the others
 * locally and puts them in the DeviceContacts address book, then waits for the contact sync to
 * mark every other user as an app user. Some tests build a group through the UI, from the Home
 * menu or the chat list button through SelectUsersActivity and SetGroupNameActivity, handing
 * results between screens by hand with receiveResult. Others take a group Bob made via bobsGroup
 * and open it in ChatActivity or GroupInfoActivity. Results are read from the server's copy of the
 * dialog through stored or QBRestChatService, and from the local ChatHelper store.
 */
package com.syrera.habar.group

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.pixplicity.easyprefs.library.Prefs
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.QBServer
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.chat.ChatPeople
import com.syrera.habar.chat.ChatSending
import com.syrera.habar.chat.SelectUsersActivity
import com.syrera.habar.chat.group.info.GroupInfoActivity
import com.syrera.habar.chat.groupname.SetGroupNameActivity
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.contacts.DeviceContacts
import com.syrera.habar.contacts.device.LoadContacts
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ContactHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.stub.server.BackendServer
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.idleUntil
import com.yalantis.ucrop.UCrop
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
import java.io.File

/** Group chats: made from the picked contacts, announced to the members, chatted in, and managed on the info screen. */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {

    @get:Rule
    val standIns = StandIns()

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only in people, so any test that uses these users must call people first.
     */
    private lateinit var alice: QBUser
    private lateinit var bob: QBUser
    private lateinit var carol: QBUser

    /** Alice is this device's user; Bob and Carol (and [more]) use the app and are in her address book, synced. */
    private fun people(vararg more: String) {
        val names = listOf("Alice", "Bob", "Carol") + more
        // i follows the order of names, so Alice gets +15550000, Bob +15550001 and Carol
        // +15550002. The phone is set both on QBServer's record and on the returned user.
        val users = names.mapIndexed { i, name ->
            // Address books hold phones of digits.
            ChatPeople.signUp(name.toLowerCase(), name).also { QBServer.users[it.id]!!.phone = "+1555000$i"; it.phone = "+1555000$i" }
        }
        alice = users[0]; bob = users[1]; carol = users[2]
        val others = users.drop(1)
        ChatPeople.me(alice)
        SharedPrefsHelper.getInstance().saveUserPhone(alice.phone)
        // Each key and value pair that BackendServer.signIn returns is written to Prefs.
        BackendServer.signIn(alice.phone, alice.id).forEach { (k, v) -> Prefs.putString(k, v) }
        others.forEach { UserHelper.save(it).await() }
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        DeviceContacts.entries.clear()
        // Address-book ids start at 1, and the family name is empty, so the provider's display
        // name for Bob is "Bob " with a trailing space.
        others.forEachIndexed { i, user -> DeviceContacts.entries += DeviceContacts.Entry(i + 1L, user.fullName, "", user.phone) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        LoadContacts.load()
        // Sync counts as done when the number of contacts marked isHabarUser equals the number of
        // other users: 2, plus one for each extra name.
        idleUntil { ContactHelper.loadFromDB().count { it.isHabarUser } == others.size }
    }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()

    /**
     * Returns the children attached after a 1000 by 3000 layout, not every adapter position; rows
     * beyond that height are left out.
     */
    private fun RecyclerView.rows(): List<View> {
        measure(0, 0); layout(0, 0, 1000, 3000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Names are trimmed before comparing, so surrounding spaces, such as the one in the
     * address-book name "Bob ", do not matter. When nothing matches, the error lists the names
     * that were seen.
     */
    private fun RecyclerView.rowWith(text: String): View = rows().firstOrNull { row ->
        row.findViewById<TextView>(R.id.tvUserName)?.text?.toString()?.trim() == text
    } ?: error("no $text in ${rows().map { it.findViewById<TextView>(R.id.tvUserName)?.text }}")

    /** A group of Alice, Bob and Carol that Bob made, stored on Alice's device, with Alice's session back. */
    private fun bobsGroup(): QBChatDialog {
        // Bob is logged in so that he creates the group; Alice's session is then restored before
        // the group is saved on her device.
        ChatPeople.logIn(bob)
        val group = ChatPeople.dialog(bob, alice, carol, name = "Trip")
        ChatPeople.me(alice)
        ChatHelper.saveDialog(group).await()
        return group
    }

    private fun openChat(group: QBChatDialog): ChatActivity = ChatSending.openChat(group)

    /** The screen that [from] started last of class [screen], once it has started one. */
    private fun started(from: Activity, screen: Class<*>): Intent {
        var found: Intent? = null
        // Drains every queued started intent until none is left and keeps the last one of the
        // wanted class; intents of other classes are dropped. found stays set across idle rounds,
        // so a match in an earlier round still ends the wait.
        idleUntil { found != null || generateSequence { shadowOf(from).nextStartedActivity }.lastOrNull { it.component?.className == screen.name }?.also { found = it } != null }
        return found!!
    }

    /**
     * Reads the dialog as the server holds it now, not the local copy.
     */
    private fun stored(group: QBChatDialog) = QBRestChatService.getChatDialogById(group.dialogId).perform()

    @Test
    fun aGroupMadeFromTheHomeMenuIsCreatedAndOpened() {
        people()
        val home = home()
        shadowOf(home).clickMenuItem(R.id.menu_base_newgroup)
        val pick = shadowOf(home).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SelectUsersActivity::class.java, pick.intent).setup().get()
        val users = select.findViewById<RecyclerView>(R.id.rvUsers)
        // Two rows, Bob and Carol; the picker does not list Alice.
        idleUntil { users.rows().size == 2 }
        users.rowWith("Bob").performClick()
        users.rowWith("Carol").performClick()
        select.findViewById<View>(R.id.fabNext).performClick()

        val naming = shadowOf(select).nextStartedActivityForResult
        val name = Robolectric.buildActivity(SetGroupNameActivity::class.java, naming.intent).setup().get()
        // The count shows the two people picked, not counting Alice.
        assertEquals("2 contacts", name.findViewById<TextView>(R.id.tvCount).text.toString())
        name.findViewById<EditText>(R.id.tietGroupName).setText("Trip")
        name.findViewById<View>(R.id.fabCreate).performClick()
        // The name screen's result goes to the picker, which then finishes, and the picker's
        // result is handed on to Home.
        shadowOf(select).receiveResult(naming.intent, shadowOf(name).resultCode, shadowOf(name).resultIntent)
        assertTrue(select.isFinishing)
        shadowOf(home).receiveResult(pick.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)

        val open = started(home, ChatActivity::class.java)
        val group = QBRestChatService.getChatDialogById(open.getStringExtra(ChatActivity.KEY_DIALOG_ID)).perform()
        assertEquals("Trip", group.name)
        assertEquals(QBDialogType.GROUP, group.type)
        assertEquals(setOf(alice.id, bob.id, carol.id), group.occupants.toSet())
    }

    @Test
    fun theGroupNeedsTwoPeopleAndANameAndTheChatListsButtonGetsItToo() {
        people()
        val home = home()
        home.findViewById<View>(R.id.dialogsNewGroup).performClick()
        val pick = shadowOf(home).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SelectUsersActivity::class.java, pick.intent).setup().get()
        val users = select.findViewById<RecyclerView>(R.id.rvUsers)
        idleUntil { users.rows().size == 2 }
        // One person is no group: the next button stays hidden.
        users.rowWith("Bob").performClick()
        assertEquals(View.GONE, select.findViewById<View>(R.id.fabNext).visibility)
        users.rowWith("Carol").performClick()
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.fabNext).visibility)
        select.findViewById<View>(R.id.fabNext).performClick()

        // A blank name is refused and the screen stays.
        val naming = shadowOf(select).nextStartedActivityForResult
        val name = Robolectric.buildActivity(SetGroupNameActivity::class.java, naming.intent).setup().get()
        name.findViewById<EditText>(R.id.tietGroupName).setText("   ")
        name.findViewById<View>(R.id.fabCreate).performClick()
        // "   " is refused just like an empty name, so a name of only whitespace counts as blank.
        assertEquals("This field is required", name.findViewById<EditText>(R.id.tietGroupName).error.toString())
        assertTrue(!name.isFinishing)
        name.findViewById<EditText>(R.id.tietGroupName).setText("Book club")
        name.findViewById<View>(R.id.fabCreate).performClick()
        shadowOf(select).receiveResult(naming.intent, shadowOf(name).resultCode, shadowOf(name).resultIntent)
        // The chat list's fragment started the picker, and its result still makes the group.
        shadowOf(home).receiveResult(pick.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        assertEquals("Book club", QBRestChatService.getChatDialogById(started(home, ChatActivity::class.java).getStringExtra(ChatActivity.KEY_DIALOG_ID)).perform().name)
    }

    @Test
    fun membersSeeANewGroupThroughItsSystemMessage() {
        people()
        val home = home()
        val list = home.findViewById<RecyclerView>(R.id.list_dialogs_chats)
        // Bob makes a group with Alice and Carol and tells them, as the app tells the members.
        val bobChat = ChatPeople.logIn(bob)
        val group = ChatPeople.dialog(bob, alice, carol, name = "Trip")
        DialogsManager.getInstance().sendSystemMessageAboutCreatingDialog(bobChat.systemMessagesManager, group)
        QBUsers.signIn(QBUser(alice.login, alice.password)).perform()
        idleUntil { list.rows().any { it.findViewById<TextView>(R.id.tvDialogName).text.toString() == "Trip" } }
        // The locally stored occupants equal the server's list, in the same order.
        assertEquals(group.occupants, ChatHelper.getChatById(group.dialogId)!!.occupants)
    }

    @Test
    fun aGroupChatIsJoinedOnOpenAndCarriesMessagesBothWays() {
        people()
        val group = bobsGroup()
        ChatPeople.say(ChatPeople.logIn(bob), group, "Hi all")
        ChatPeople.me(alice)
        val chat = openChat(group)
        // The group is marked as joined in ChatHelper's dialogs once the chat screen has opened
        // it.
        idleUntil { ChatHelper.getQbChatDialogs()[group.dialogId]!!.isJoined }
        idleUntil { ChatSending.rows(chat).any { it.findViewById<TextView>(R.id.tvMessage)?.text?.toString() == "Hi all" } }

        // The message is queued by send and goes out only when runJobs runs the jobs; the test
        // then waits until the server's history has it.
        ChatSending.send(chat, "Hello Bob and Carol")
        ChatSending.runJobs()
        idleUntil { QBRestChatService.getDialogMessages(group, QBRequestGetBuilder()).perform().any { it.body == "Hello Bob and Carol" } }
    }

    /** The info screen, opened by tapping the group's name in its chat. */
    private fun info(group: QBChatDialog): GroupInfoActivity {
        val chat = openChat(group)
        // Tapping the name in the chat's action bar starts the info screen, read with
        // nextStartedActivity.
        chat.findViewById<View>(R.id.chat_actionbar_user_name_input).performClick()
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(GroupInfoActivity::class.java.name, open.component!!.className)
        return Robolectric.buildActivity(GroupInfoActivity::class.java, open).setup().get()
    }

    @Test
    fun groupInfoShowsMembersAndRenamesMutesAndEditsThem() {
        // Dave is signed up but is in no group, so the picker has someone to add.
        people("Dave")
        val group = bobsGroup()
        val info = info(group)
        assertEquals("Trip", info.findViewById<TextView>(R.id.tvGroupName).text.toString())
        // "3 members" counts Alice, while the member list shows only Bob and Carol.
        assertEquals("3 members", info.findViewById<TextView>(R.id.tvCount).text.toString())
        val members = info.findViewById<RecyclerView>(R.id.rvUsers)
        idleUntil { members.rows().map { it.findViewById<TextView>(R.id.tvUserName).text.toString().trim() }.sorted() == listOf("Bob", "Carol") }

        info.findViewById<View>(R.id.ivEdit).performClick()
        val rename = ShadowDialog.getLatestDialog() as MaterialDialog
        rename.inputEditText!!.setText("Hike")
        rename.getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil { info.findViewById<TextView>(R.id.tvGroupName).text.toString() == "Hike" }
        assertEquals("Hike", stored(group).name)

        info.findViewById<CompoundButton>(R.id.sNotDisturb).isChecked = true
        // Muting adds the dialog id to the KEY_CHAT_MUTE_SETTINGS string set in Prefs.
        assertTrue(Prefs.getStringSet("KEY_CHAT_MUTE_SETTINGS", null).contains(group.dialogId))

        // Dave is added, Carol is taken out in the picker's strip of chosen people.
        info.findViewById<View>(R.id.tvAdd).performClick()
        val pick = shadowOf(info).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SelectUsersActivity::class.java, pick.intent).setup().get()
        val users = select.findViewById<RecyclerView>(R.id.rvUsers)
        // At least three rows: Bob, Carol and Dave.
        idleUntil { users.rows().size >= 3 }
        users.rowWith("Dave").performClick()
        // Carol is removed by tapping her in the rvSelectedUsers strip, not in the main list.
        select.findViewById<RecyclerView>(R.id.rvSelectedUsers).rowWith("Carol").performClick()
        select.findViewById<View>(R.id.fabNext).performClick()
        shadowOf(info).receiveResult(pick.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        // Dave is found by the login "dave", the lowercased name people signed him up with.
        val dave = QBServer.users.values.first { it.login == "dave" }
        idleUntil { stored(group).occupants.toSet() == setOf(alice.id, bob.id, dave.id) }
    }

    @Test
    fun groupInfoChangesThePhotoClearsTheHistoryAndLeaves() {
        people()
        val group = bobsGroup()
        ChatPeople.say(ChatPeople.logIn(bob), group, "Old news")
        ChatPeople.me(alice)
        val info = info(group)

        info.findViewById<View>(R.id.ivPhoto).performClick()
        val choice = ShadowDialog.getLatestDialog() as MaterialDialog
        // Taps the second entry of the choice dialog, which starts an image pick for result.
        choice.recyclerView.rows()[1].performClick()
        val gallery = shadowOf(info).nextStartedActivityForResult
        val photo = File(app.cacheDir, "group.jpg").apply {
            // A real 64 by 64 JPEG is written to the cache directory so that the picked URI points
            // to a file that can be decoded.
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val crop = shadowOf(info).nextStartedActivityForResult
        // The crop result hands back the same output URI that the crop intent asked for.
        val cropped = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped))
        idleUntil { stored(group).photo != null }
        // The photo field is set and QBServer holds content under it, so the upload reached the
        // server.
        assertTrue(QBServer.content(stored(group).photo) != null)

        info.findViewById<View>(R.id.tvClearChat).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil { QBRestChatService.getDialogMessages(group, QBRequestGetBuilder()).perform().isEmpty() }

        info.findViewById<View>(R.id.tvExitChat).performClick()
        // Leaving takes Alice back home.
        started(info, HomeActivity::class.java)
        // Leaving takes Alice out of the server's occupants and leaves Bob and Carol.
        assertEquals(setOf(bob.id, carol.id), stored(group).occupants.toSet())
        // The local copy of the group is deleted as well.
        assertEquals(null, ChatHelper.getChatById(group.dialogId))
    }
}
