/*
 * Tests the contacts screen against a fake address book and the QuickBlox server in QBServer.
 * DeviceContacts is a ContentProvider registered under ContactsContract.AUTHORITY that answers
 * queries from the shared entries list. account signs users up on QBServer and, for the device's
 * own user, saves that user in preferences and logs the chat in. Before each test, addressBook
 * refills the address book, and contactsScreen signs up "me" and "bob" and opens ContactsActivity.
 * The tests then check what the list shows and which intents taps start: a private chat, an SMS
 * invite, the system contact editor, and the email, SMS and share paths of the invite sheet. Carol
 * has no account, so she is the contact who does not use the app.
 */
package com.syrera.habar.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.syrera.habar.chat.ChatActivity
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBDialogType
import com.syrera.habar.R
import com.syrera.habar.select.SelectContactsActivity
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBServer
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.syrera.habar.StandIns
import com.syrera.habar.idleUntil
import com.syrera.habar.utils.SharedPrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The device's address book as the contacts provider serves it: contacts with a name, phones and e-mails. */
class DeviceContacts : ContentProvider() {
    /**
     * One address-book contact. phone is matched as a whole string against the phone lookup path,
     * and a null email means the contact gets no email row.
     */
    class Entry(val id: Long, val given: String, val family: String, val phone: String, val email: String? = null)

    companion object {
        /**
         * Lives in the companion object, so it is shared by every provider instance and outlives
         * each test; whoever fills it clears it first.
         */
        val entries = mutableListOf<Entry>()
    }

    /**
     * Picks rows by URI path and by the first selection argument, never by parsing selection.
     * MatrixCursor takes the caller's projection as its columns and addRow fills them by position,
     * so each row's values must follow the order the caller asks for. Rows come sorted by "given
     * family": "Bob Stone" comes before "Carol Reed".
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val cursor = MatrixCursor(projection)
        val path = uri.pathSegments
        for (e in entries.sortedBy { "${it.given} ${it.family}" }) when {
            // The contacts table: id and display name.
            path[0] == "contacts" -> cursor.addRow(arrayOf<Any>(e.id, "${e.given} ${e.family}"))
            // Phone lookup: the second path segment must equal the stored phone exactly, for
            // example "+15550002", and only the display name is returned.
            path[0] == "phone_lookup" -> if (e.phone == path[1]) cursor.addRow(arrayOf<Any>("${e.given} ${e.family}"))
            // Any other path is read as the data table, with the mimetype in the first selection
            // argument; args!! throws when no arguments are given. A mimetype that matches no
            // branch yields an empty cursor.
            args!![0] == CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> cursor.addRow(arrayOf<Any>(e.id, e.phone))
            args[0] == CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> cursor.addRow(arrayOf<Any>(e.id, e.given, e.family))
            args[0] == CommonDataKinds.Email.CONTENT_ITEM_TYPE -> e.email?.let { cursor.addRow(arrayOf<Any>(e.id, it)) }
        }
        return cursor
    }

    /**
     * onCreate returns true so the provider is usable; the write methods change nothing and report
     * zero rows or null.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Signs [login] up with the QuickBlox stand-in; with [me] it becomes the app's signed-in user with the chat logged in. */
fun account(login: String, phone: String, fullName: String, me: Boolean = false): QBUser {
    // Keeps the current token and session user, because signUpSignInTask signs in as the new user.
    val (token, session) = QBServer.token to QBServer.sessionUser
    // Every account gets the same password, "secret1".
    val user = QBUsers.signUpSignInTask(QBUser(login, "secret1").apply { this.phone = phone; this.fullName = fullName }).perform()
    // Signing someone else up leaves my session as it was.
    if (!me && session != null) { QBServer.token = token; QBServer.sessionUser = session }
    if (me) {
        // The password is put on the returned user before it is saved to preferences and used for
        // the chat login.
        user.password = "secret1"
        SharedPrefsHelper.getInstance().saveQbUser(user)
        SharedPrefsHelper.getInstance().saveUserPhone(phone)
        QBChatService.getInstance().login(user, object : QBEntityCallback<QBUser> {
            override fun onSuccess(result: QBUser, args: Bundle?) {}
            // A failed login rethrows its exception instead of being ignored.
            override fun onError(e: QBResponseException) = throw e
        })
    }
    return user
}

@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    @get:Rule
    val standIns = StandIns()

    @Before
    fun addressBook() {
        // The provider is registered before entries is cleared, and the list is cleared because it
        // persists across tests.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        DeviceContacts.entries.clear()
        DeviceContacts.entries += DeviceContacts.Entry(1, "Bob", "Stone", "+15550002")
        DeviceContacts.entries += DeviceContacts.Entry(2, "Carol", "Reed", "+15550003", "carol@example.org")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    /** The contacts screen as Home's FAB opens it, once the sync has filled it. */
    private fun contactsScreen(): ContactsActivity {
        // "me" is signed up first, so that signing up Bob puts my session back afterwards.
        account("me", "+15550001", "Me Myself", me = true)
        account("bob", "+15550002", "Bob Stone")
        val app = RuntimeEnvironment.getApplication()
        // Started with a plain intent and no extras, as Home would start it.
        val activity = Robolectric.buildActivity(ContactsActivity::class.java, Intent(app, ContactsActivity::class.java)).setup().get()
        // Carol, who does not use the app, is listed last.
        idleUntil { activity.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler).adapter!!.itemCount >= 1 }
        return activity
    }

    private fun ContactsActivity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
        // Each call lays the list out at 1000 by 2000 again so that the asked position has a bound
        // holder.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun syncMarksTheAppUsersAndOpensAChatWithOne() {
        val activity = contactsScreen()
        val list = activity.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
        // Two rows once sync is done: Bob, who has an account, and Carol, who has none.
        idleUntil { list.adapter!!.itemCount == 2 }
        // Bob uses the app and comes first, with the app's badge; Carol does not.
        assertEquals("Bob Stone", activity.row(0).findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals(View.VISIBLE, activity.row(0).findViewById<View>(R.id.ivHabar).visibility)
        assertEquals(View.GONE, activity.row(1).findViewById<View>(R.id.ivHabar).visibility)

        // No chat with Bob yet: a private one is made on the server and opened.
        activity.row(0).performClick()
        // The chat screen starts only after the dialog exists on the server, so the test waits
        // until a started intent is queued.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        val dialog = QBRestChatService.getChatDialogById(chat.getStringExtra(ChatActivity.KEY_DIALOG_ID)).perform()
        assertEquals(QBDialogType.PRIVATE, dialog.type)
        // The two occupants are the ids of the two accounts made in contactsScreen.
        assertEquals(setOf(1, 2), dialog.occupants.toSet())
        // A second tap opens the same chat from the store.
        activity.row(0).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // The second tap gives the same dialog id, so no second private dialog is made.
        assertEquals(dialog.dialogId, shadowOf(activity).nextStartedActivity.getStringExtra(ChatActivity.KEY_DIALOG_ID))
    }

    @Test
    fun searchFiltersTheContactsByNameOrPhone() {
        val activity = contactsScreen()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val search = toolbar.menu.findItem(R.id.action_search).actionView as SearchView
        // "CAROL" still finds "Carol Reed", so names match regardless of case. "5550003" finds
        // "+15550003" as part of the number. The subtitle puts the count in the singular for 1 and
        // in the plural for 0.
        search.setQuery("CAROL", false)
        assertEquals("1 contact", toolbar.subtitle)
        search.setQuery("5550003", false)
        assertEquals("1 contact", toolbar.subtitle)
        search.setQuery("nobody", false)
        assertEquals("0 contacts", toolbar.subtitle)
    }

    @Test
    fun aContactWithoutTheAppIsInvitedBySms() {
        val activity = contactsScreen()
        // itemCount - 1 is the last row, which is Carol.
        activity.row(activity.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler).adapter!!.itemCount - 1).performClick()
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sms.action)
        // The invite is ACTION_VIEW on an "sms:" URI; the picker's SMS invite further down uses
        // ACTION_SENDTO with "smsto:" instead.
        assertEquals("sms:+15550003", sms.dataString)
        assertEquals(activity.getString(R.string.InviteBySmsContent), sms.getStringExtra("sms_body"))
    }

    @Test
    fun newContactOpensTheSystemEditor() {
        val activity = contactsScreen()
        activity.findViewById<View>(R.id.tvNewContact).performClick()
        val insert = shadowOf(activity).nextStartedActivity
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.action)
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.type)
    }

    @Test
    fun inviteFriendsByEmailPicksContactsWithAnAddress() {
        val activity = contactsScreen()
        activity.findViewById<View>(R.id.tvInviteFriends).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.fragment_share_text_view_email).performClick()
        val select = shadowOf(activity).nextStartedActivity
        assertEquals(SelectContactsActivity::class.java.name, select.component!!.className)

        val picker = Robolectric.buildActivity(SelectContactsActivity::class.java, select).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.rvUsers)
        // Only Carol has an email address, so the email picker lists one contact.
        idleUntil { list.adapter!!.itemCount == 1 }
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        picker.findViewById<View>(R.id.fabNext).performClick()
        val mail = shadowOf(picker).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("carol@example.org"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL).toList())
    }

    @Test
    fun inviteFriendsBySmsNeedsAPickedContact() {
        val activity = contactsScreen()
        activity.findViewById<View>(R.id.tvInviteFriends).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fragment_share_text_view_sms).performClick()
        val picker = Robolectric.buildActivity(SelectContactsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.rvUsers)
        idleUntil { list.adapter!!.itemCount == 1 }
        // Nobody picked yet: the button does nothing.
        picker.findViewById<View>(R.id.fabNext).performClick()
        // A null next started intent means the tap started nothing.
        assertEquals(null, shadowOf(picker).nextStartedActivity)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        picker.findViewById<View>(R.id.fabNext).performClick()
        val sms = shadowOf(picker).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:+15550003", sms.dataString)
        assertEquals(activity.getString(R.string.InviteBySmsContent), sms.getStringExtra("sms_body"))
    }

    @Test
    fun inviteFriendsThroughAnotherApp() {
        val activity = contactsScreen()
        activity.findViewById<View>(R.id.tvInviteFriends).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fragment_share_text_view_other).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in EXTRA_INTENT, and that intent holds the
        // invite text.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(activity.getString(R.string.InviteBySmsContent), send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
