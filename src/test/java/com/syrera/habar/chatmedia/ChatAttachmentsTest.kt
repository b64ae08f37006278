/*
 * Bob's attachments are received and opened on Alice's open chat screen. ChatMedia.openChat has
 * Bob upload and send a photo, video or document, or say a link, before Alice's screen opens. Each
 * test then waits for the first row to bind, checks whether a DownloadAttachmentJob was scheduled
 * under the data-restriction settings, and runs it with ChatSending.runJobs. Finally it taps the
 * row and builds the activity from the intent Robolectric recorded. downloaded() reads the stored
 * file back and works only while the dialog holds a single message, using that message's first
 * attachment.
 */
package com.syrera.habar.chatmedia

import android.content.Intent
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import com.syrera.habar.R
import com.syrera.habar.chat.ChatSending
import com.syrera.habar.StandIns
import com.syrera.habar.base.models.DocumentAttachment
import com.syrera.habar.base.models.ImageAttachment
import com.syrera.habar.base.models.VideoAttachment
import com.syrera.habar.chat.AttachmentImageActivity
import com.syrera.habar.chat.AttachmentVideoActivity
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.chat.UnknownFileActivity
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.idleUntil
import com.syrera.habar.services.chatjob.DownloadAttachmentJob
import com.syrera.habar.settings.data_restriction.DataRestrictionKey
import com.syrera.habar.settings.data_restriction.DataRestrictionType
import com.syrera.habar.utils.SharedPrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import com.sun.net.httpserver.HttpServer
import com.syrera.habar.chat.ChatPeople
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** Attachments Bob sent: downloaded as the data-restriction settings say, then viewed, played or opened. */
@RunWith(RobolectricTestRunner::class)
class ChatAttachmentsTest {

    /**
     * JUnit applies the StandIns rule around each test; the get: target puts the annotation on the
     * property's getter, which JUnit accepts as a public rule method.
     */
    @get:Rule
    val standIns = StandIns()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the view at adapter position 0, which in these tests is the only message.
     */
    private fun row(chat: ChatActivity): View {
        val list = chat.findViewById<RecyclerView>(R.id.rvMessages)
        // View holders exist only after a layout pass, so the condition re-measures and re-lays
        // out the list on every check until position 0 is bound.
        idleUntil { list.measure(0, 0); list.layout(0, 0, 1000, 2000); list.findViewHolderForAdapterPosition(0) != null }
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /** The file the download job stored for the chat's only message. */
    private fun downloaded(): File? = MessageHelper.loadFromDB(ChatHelper.getChatById(ChatMedia.dialog.dialogId)!!)
            .singleOrNull()?.attachmentModels?.firstOrNull()?.localPath?.let { File(it) }?.takeIf { it.exists() }

    @Test
    fun aPhotoDownloadsByItselfOnMobileDataAndOpensFullScreen() {
        // A real 64x48 JPEG, so the downloaded copy can be compared with it byte for byte.
        val photo = File(app.cacheDir, "photo.jpg").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // The size handed to ImageAttachment is the file's length. The lambda runs with Bob's chat
        // before Alice's screen is built, so the message is already in the dialog when the chat
        // opens.
        val chat = ChatMedia.openChat { ChatMedia.send(it, ImageAttachment(null, "Look", photo.length().toInt()), photo, "image") }
        // Waits for the row to be bound before looking for the download job.
        row(chat)
        // Photos download on Wi-Fi and mobile data unless the settings say otherwise; Robolectric's network is mobile.
        idleUntil { ChatMedia.jobs(DownloadAttachmentJob.TAG) == 1 }
        // Runs the scheduled download. The wait that follows covers both storing the file and
        // recording its local path on the message.
        ChatSending.runJobs()
        idleUntil { downloaded() != null }
        assertTrue(photo.readBytes().contentEquals(downloaded()!!.readBytes()))

        // Tapping the row starts the viewer. Robolectric only records the intent, so the test
        // builds AttachmentImageActivity from it to check the caption given to ImageAttachment.
        row(chat).findViewById<View>(R.id.container).performClick()
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(AttachmentImageActivity::class.java.name, open.component!!.className)
        val screen = Robolectric.buildActivity(AttachmentImageActivity::class.java, open).setup().get()
        assertEquals("Look", screen.findViewById<TextView>(R.id.activity_show_image_text_view).text.toString())
    }

    @Test
    fun aVideoWaitsForATapOnMobileDataAndThenPlays() {
        // The bytes are never decoded: the test only compares the path handed to the player and
        // its playing state.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)) }
        val chat = ChatMedia.openChat { ChatMedia.send(it, VideoAttachment(null, null, clip.length().toInt()), clip, "video") }
        // Videos download by themselves on Wi-Fi only.
        val download = row(chat).findViewById<View>(R.id.downloadButton)
        // With no job scheduled on mobile data, the row offers a download button.
        assertEquals(View.VISIBLE, download.visibility)
        assertEquals(0, ChatMedia.jobs(DownloadAttachmentJob.TAG))
        // The tap schedules the download and switches the row to its progress indicator, which the
        // next line checks on a freshly bound row.
        download.performClick()
        assertEquals(View.VISIBLE, row(chat).findViewById<View>(R.id.circleProgressButton).visibility)
        ChatSending.runJobs()
        idleUntil { downloaded() != null }

        row(chat).findViewById<View>(R.id.container).performClick()
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(AttachmentVideoActivity::class.java.name, open.component!!.className)
        val screen = Robolectric.buildActivity(AttachmentVideoActivity::class.java, open).setup().get()
        // The layout's videoView is a container whose first child is the VideoView that plays the
        // file.
        val player = screen.findViewById<ViewGroup>(R.id.videoView).getChildAt(0) as VideoView
        assertEquals(downloaded()!!.path, shadowOf(player).videoURIString)
        // Robolectric's VideoView never prepares media by itself, so the test fires the prepared
        // listener the screen registered. isPlaying shows the screen starts playback from that
        // callback.
        shadowOf(player).onPreparedListener.onPrepared(null)
        assertTrue(player.isPlaying)
    }

    @Test
    fun aFileNoAppOpensIsShownAndShared() {
        // The extension is chosen so that no activity resolves a view intent for it.
        val data = File(app.cacheDir, "data.xyz").apply { writeText("1,2,3") }
        // Documents download by themselves on Wi-Fi only, unless the data settings allow mobile data too.
        SharedPrefsHelper.getInstance().save(DataRestrictionKey.DOCUMENT.text, DataRestrictionType.WIFI_AND_MOBILE.type)
        // The settings are saved before the chat opens, so the document row is allowed to schedule
        // its download on mobile data.
        val chat = ChatMedia.openChat { ChatMedia.send(it, DocumentAttachment(null, "data.xyz", data.length().toInt(), null), data, "file") }
        row(chat)
        idleUntil { ChatMedia.jobs(DownloadAttachmentJob.TAG) == 1 }
        ChatSending.runJobs()
        idleUntil { downloaded() != null }

        // No installed app views this type.
        shadowOf(app).checkActivities(true)
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves. The assertion below expects the chat to fall back to
        // UnknownFileActivity.
        row(chat).findViewById<View>(R.id.container).performClick()
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(UnknownFileActivity::class.java.name, open.component!!.className)
        // The system's share chooser is always there.
        shadowOf(app).checkActivities(false)
        val screen = Robolectric.buildActivity(UnknownFileActivity::class.java, open).setup().get()
        assertEquals(downloaded()!!.name, screen.findViewById<TextView>(R.id.fileName).text.toString())
        // The share action is driven directly through onOptionsItemSelected with a RoboMenuItem,
        // without inflating the menu.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.actionShare))
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The receiving app reads the file through the app's provider, with a grant.
        val stream = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(app.getString(R.string.file_provider_authority), stream.authority)
        // Reading back through the content resolver shows the provider URI maps to the downloaded
        // file's content.
        assertEquals("1,2,3", app.contentResolver.openInputStream(stream)!!.reader().readText())
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aLinkInAMessageShowsItsPreviewCard() {
        // The linked web page.
        val web = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        web.createContext("/news") { exchange ->
            val page = "<html><head><title>Moon sighted</title><meta property=\"og:description\" content=\"Ramadan starts tomorrow\"></head></html>"
            // The content length equals the byte count only because the page is plain ASCII.
            exchange.sendResponseHeaders(200, page.length.toLong())
            exchange.responseBody.use { it.write(page.toByteArray()) }
        }
        web.start()
        try {
            val link = "http://127.0.0.1:${web.address.port}/news"
            // Bob sends only text containing the link. The card's title and description come from
            // the app fetching the page's title and og:description.
            val chat = ChatMedia.openChat { ChatPeople.say(it, ChatMedia.dialog, "Read $link") }
            idleUntil { row(chat).findViewById<View>(R.id.previewUrl).visibility == View.VISIBLE }
            val card = row(chat).findViewById<View>(R.id.previewUrl)
            assertEquals("Moon sighted", card.findViewById<TextView>(R.id.preview_url_title).text.toString())
            assertEquals("Ramadan starts tomorrow", card.findViewById<TextView>(R.id.preview_url_text).text.toString())
            card.findViewById<View>(R.id.preview_url_container).performClick()
            val open = shadowOf(chat).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            assertEquals(link, open.dataString)
        } finally {
            web.stop(0)
        }
    }
}
