package com.syrera.habar.share

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.contacts.account
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.idleUntil
import com.syrera.habar.share.`in`.ShareInActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareInTest {

    @get:Rule
    val standIns = StandIns()

    /** The share screen as another app's intent opens it, listing my group "Tea club" (row 1) and the user Bob (row 3). */
    private fun shareScreen(intent: Intent): ShareInActivity {
        val me = account("me", "+15550001", "Me Myself", me = true)
        val bob = account("bob", "+15550002", "Bob Stone")
        // Bob is stored locally so that he appears as a share target.
        UserHelper.save(bob).await()
        val group = QBRestChatService.createChatDialog(QBChatDialog().apply {
            name = "Tea club"; type = QBDialogType.GROUP; setOccupantsIds(listOf(me.id, bob.id))
        }).perform()
        ChatHelper.saveDialog(group).await()
        // The manifest's filters hand the other app's intent to this screen.
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(ShareInActivity::class.java.name, target.name)
        val activity = Robolectric.buildActivity(ShareInActivity::class.java, intent).setup().get()
        // The list fills asynchronously; four rows is the expected total.
        idleUntil { list(activity).adapter!!.itemCount == 4 }
        return activity
    }

    /**
     * Lays the list out at every call so that view holders exist for the rows a test reads or
     * clicks.
     */
    private fun list(activity: ShareInActivity) = activity.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
            .apply { measure(0, 0); layout(0, 0, 1000, 4000) }

    private fun ShareInActivity.pick(vararg rows: Int) = rows.forEach { list(this).findViewHolderForAdapterPosition(it)!!.itemView.performClick() }

    /**
     * Gives null when the chat is not stored locally, so a poll keeps waiting for it.
     */
    private fun texts(dialogId: String) = ChatHelper.getChatById(dialogId)?.let { chat -> MessageHelper.loadFromDB(chat).map { it.text } }

    @Test
    fun textSharedWithAUserOpensANewPrivateChat() {
        val app = RuntimeEnvironment.getApplication()
        val activity = shareScreen(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"))
        assertEquals("Bob Stone", list(activity).findViewHolderForAdapterPosition(3)!!.itemView.findViewById<TextView>(R.id.tvShareInName).text)
        activity.pick(3)
        activity.findViewById<android.view.View>(R.id.fab_share_in_done).performClick()
        // peek leaves the intent in place so the next line can take it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        val dialogId = chat.getStringExtra(ChatActivity.KEY_DIALOG_ID)
        // The dialog the chat opens with is a private one on the server, created for this share.
        assertEquals(QBDialogType.PRIVATE, QBRestChatService.getChatDialogById(dialogId).perform().type)
        idleUntil { texts(dialogId) == listOf("Look at this") }
    }

    @Test
    fun aMapsLinkAndAFileGoToEveryPickedTarget() {
        // A geo URI with a q parameter is sent as a maps link carrying that query.
        val geo = shareScreen(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Red+Square")))
        geo.pick(1, 3)
        geo.findViewById<android.view.View>(R.id.fab_share_in_done).performClick()
        // Two targets: back to the chat list.
        idleUntil { shadowOf(geo).peekNextStartedActivity() != null }
        // With two targets picked, done goes back to the chat list instead of opening a chat.
        assertEquals(HomeActivity::class.java.name, shadowOf(geo).nextStartedActivity.component!!.className)
        val group = ChatHelper.getChats().single { it.name == "Tea club" }
        idleUntil { texts(group.chatId) == listOf("http://maps.google.com/maps?q=Red+Square") }
        idleUntil { ChatHelper.getPrivateDialogWithUser(2) != null }
        val private = ChatHelper.getPrivateDialogWithUser(2)!!
        idleUntil { texts(private.chatId) == listOf("http://maps.google.com/maps?q=Red+Square") }
    }

    @Test
    fun aGeoPointWithoutAQueryIsSentAsItsCoordinates() {
        // Without a query, the link carries the latitude and longitude.
        val geo = shareScreen(Intent(Intent.ACTION_VIEW, Uri.parse("geo:55.75,37.61")))
        geo.pick(1)
        geo.findViewById<android.view.View>(R.id.fab_share_in_done).performClick()
        val group = ChatHelper.getChats().single { it.name == "Tea club" }
        idleUntil { texts(group.chatId) == listOf("http://maps.google.com/maps?q=55.75,37.61") }
    }

    @Test
    fun severalImagesAreCopiedAndSentAsImages() {
        val app = RuntimeEnvironment.getApplication()
        val images = (1..2).map { n ->
            val file = File(app.cacheDir, "photo$n.png")
            // Real PNG files, so the copy and send can decode them.
            file.outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            Uri.fromFile(file)
        }
        val activity = shareScreen(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(images)))
        activity.pick(1)
        activity.findViewById<android.view.View>(R.id.fab_share_in_done).performClick()
        val group = ChatHelper.getChats().single { it.name == "Tea club" }
        idleUntil { MessageHelper.loadFromDB(group).size == 2 }
        // Both images are sent as image attachments, one message each.
        assertEquals(listOf(MessageType.IMAGE_ATTACHMENT.code, MessageType.IMAGE_ATTACHMENT.code), MessageHelper.loadFromDB(group).map { it.type })
    }

    @Test
    fun aSharedFileIsCopiedAndSentAsADocument() {
        // The file's MIME type here comes from the intent, not its name, and it is sent as a
        // document.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "notes.txt").apply { writeText("notes") }
        val activity = shareScreen(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        activity.pick(1)
        activity.findViewById<android.view.View>(R.id.fab_share_in_done).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val group = ChatHelper.getChats().single { it.name == "Tea club" }
        idleUntil { MessageHelper.loadFromDB(group).size == 1 }
        assertEquals(MessageType.DOCUMENT_ATTACHMENT.code, MessageHelper.loadFromDB(group).single().type)
    }

    @Test
    fun doneWithNothingPickedSendsNothing() {
        val activity = shareScreen(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"))
        activity.findViewById<android.view.View>(R.id.fab_share_in_done).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The group is the only chat, and it gets no messages.
        assertEquals(emptyList<String>(), texts(ChatHelper.getChats().single().chatId))
    }
}
