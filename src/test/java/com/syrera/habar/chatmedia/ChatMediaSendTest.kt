/*
 * Alice's outgoing attachments are sent from her chat screen. Each test opens the chat, taps an
 * attachment-panel button and answers the activity the chat started for a result with a camera,
 * gallery or document result. It then waits for SendMessagesJob requests, runs them with
 * ChatSending.runJobs, and inspects the dialog history through ChatMedia.sent and the uploaded
 * content through QBServer.content. Photos pass through SendImageConfirmActivity, whose result
 * confirm() hands back to the chat by hand. Videos and documents go straight to a send job.
 * Oversized or extensionless files must end in a toast, with no job and no uploaded file.
 */
package com.syrera.habar.chatmedia

import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParser
import com.quickblox.chat.QBServer
import com.syrera.habar.R
import com.syrera.habar.chat.ChatSending
import com.syrera.habar.StandIns
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.chat.image.SendImageConfirmActivity
import com.syrera.habar.idleUntil
import com.syrera.habar.services.chatjob.SendMessagesJob
import com.syrera.habar.utils.ImageUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.aprilapps.easyphotopicker.EasyImage
import java.io.File
import java.io.RandomAccessFile

/** Photos, videos and documents sent from the chat's attachment panel. */
@RunWith(RobolectricTestRunner::class)
class ChatMediaSendTest {

    @get:Rule
    val standIns = StandIns()

    private val app get() = RuntimeEnvironment.getApplication()
    private val authority get() = app.getString(R.string.file_provider_authority)

    /**
     * Writes a JPEG of the given size into the cache dir, replacing any file of that name.
     */
    private fun jpeg(name: String, width: Int, height: Int) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * [file] as a documents provider hands it out: a content URI with its name and size. Its stream is given directly,
     * since closing a provider's file descriptor needs java.io opened to Robolectric on this JDK.
     */
    private fun provided(file: File): Uri = FileProvider.getUriForFile(app, authority, file)
            .also { shadowOf(app.contentResolver).registerInputStream(it, file.inputStream()) }

    /**
     * Parses the KEY_MESSAGE_SYSTEM_INFO property of the message at index in the dialog's history
     * as JSON; tests read the caption (signature) and thumbnail url from it.
     */
    private fun systemInfo(index: Int) = JsonParser().parse(ChatMedia.sent()[index].getProperty("KEY_MESSAGE_SYSTEM_INFO") as String).asJsonObject

    /** The confirm screen the chat opened, its send button pressed, and its result handed back to the chat. */
    private fun confirm(chat: ChatActivity, captions: List<String>) {
        // nextStartedActivityForResult removes the recorded request, so each confirm screen the
        // chat starts is consumed exactly once.
        val started = shadowOf(chat).nextStartedActivityForResult
        assertEquals(SendImageConfirmActivity::class.java.name, started.intent.component!!.className)
        val screen = Robolectric.buildActivity(SendImageConfirmActivity::class.java, started.intent).setup().get()
        // The receiver label is expected to show Bob's full name as given at sign-up.
        assertEquals("Bob", screen.findViewById<TextView>(R.id.activity_image_confirm_text_view_receiver).text.toString())
        // Laying out the list binds the thumbnails' view holders, which the clicks below need.
        val thumbs = screen.findViewById<RecyclerView>(R.id.activity_image_confirm_recycler).apply { measure(0, 0); layout(0, 0, 1000, 300) }
        assertEquals(captions.size, thumbs.adapter!!.itemCount)
        // For each image the list is scrolled so its holder is bound, then its thumbnail is
        // selected before its caption is typed, so that caption goes with it.
        captions.forEachIndexed { i, caption ->
            thumbs.scrollToPosition(i)
            thumbs.measure(0, 0); thumbs.layout(0, 0, 1000, 300)
            thumbs.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            screen.findViewById<EditText>(R.id.activity_image_confirm_edit_text).setText(caption)
        }
        screen.findViewById<View>(R.id.activity_image_confirm_button).performClick()
        // Pressing send finishes the screen. Its result code and intent are forwarded to the chat
        // by hand because the two activities were built separately.
        assertTrue(screen.isFinishing)
        shadowOf(chat).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun aCameraPhotoIsSentWithItsThumbnail() {
        val chat = ChatMedia.openChat()
        chat.tap(R.id.rlBtnaddImage)
        // peek leaves the request in place; the receiveResult call below takes it with
        // nextStartedActivityForResult.
        val camera = shadowOf(chat).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera app writes its photo into the file behind the URI it was given.
        assertEquals(ContentResolver.SCHEME_CONTENT, camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.scheme)
        // Writing a 640x480 JPEG into the file EasyImage handed to the camera plays the camera
        // app's part.
        EasyImage.lastlyTakenButCanceledPhoto(app).outputStream().use {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // An empty RESULT_OK intent is what a camera returns after writing to EXTRA_OUTPUT.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        confirm(chat, listOf("Sunset"))

        idleUntil { ChatMedia.jobs(SendMessagesJob.TAG) > 0 }
        ChatSending.runJobs()
        idleUntil { ChatMedia.sent().size == 1 }
        val info = systemInfo(0)
        assertEquals("Sunset", info["signature"].asString)
        // QBServer.content resolves an uploaded URL to its file. The system info's url is the
        // thumbnail, expected at 160x160, while the attachment keeps the photo's full 640 width.
        val thumb = BitmapFactory.decodeFile(QBServer.content(info["url"].asString).path)
        assertEquals(160, thumb.width)
        assertEquals(160, thumb.height)
        val photo = BitmapFactory.decodeFile(QBServer.content(ChatMedia.sent()[0].attachments.single().url).path)
        assertEquals(640, photo.width)
    }

    @Test
    fun galleryImagesAreSentEachWithItsCaption() {
        val chat = ChatMedia.openChat()
        chat.tap(R.id.rlBtncreateGal)
        val gallery = shadowOf(chat).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Two JPEGs of different shapes, handed out as content URIs. Several picks arrive in the
        // result's ClipData rather than its data.
        val picked = listOf(jpeg("one.jpg", 300, 200), jpeg("two.jpg", 200, 300)).map { provided(it) }
        val clip = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        confirm(chat, listOf("First", "Second"))

        // Each picked image gets its own send job, so exactly two are awaited.
        idleUntil { ChatMedia.jobs(SendMessagesJob.TAG) == 2 }
        ChatSending.runJobs()
        idleUntil { ChatMedia.sent().size == 2 }
        // Compared as a set, since the test does not fix the order of the two messages in history.
        assertEquals(setOf("First", "Second"), (0..1).map { systemInfo(it)["signature"].asString }.toSet())
    }

    /** The platform's camera app, there to answer the video capture intent. */
    private fun installCamera() = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Video" } })

    @Test
    fun aRecordedVideoIsSent() {
        // Registers an activity for ACTION_VIDEO_CAPTURE before the chat opens.
        installCamera()
        val chat = ChatMedia.openChat()
        chat.tap(R.id.rlBtnloadVideo)
        val camera = shadowOf(chat).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.action)
        // A few arbitrary bytes stand for the recording; the test only checks they reach the
        // server unchanged.
        val clip = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112, 109, 112, 52, 50)
        assertEquals(ContentResolver.SCHEME_CONTENT, camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.scheme)
        // The recording is written into the camera file the chat handed out, whose content URI is
        // checked above.
        ImageUtils.getLastUsedCameraFile()!!.writeBytes(clip)
        // The result carries no intent, so the chat has to take the video from the file it
        // created.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null)

        idleUntil { ChatMedia.jobs(SendMessagesJob.TAG) > 0 }
        ChatSending.runJobs()
        idleUntil { ChatMedia.sent().size == 1 }
        // The attachment type is the same string the receiving tests use for videos.
        assertEquals("video", ChatMedia.sent()[0].attachments.single().type)
        assertTrue(clip.contentEquals(QBServer.content(ChatMedia.sent()[0].attachments.single().url).readBytes()))
    }

    @Test
    fun aVideoOver100MBIsRefused() {
        installCamera()
        val chat = ChatMedia.openChat()
        chat.tap(R.id.rlBtnloadVideo)
        val camera = shadowOf(chat).nextStartedActivityForResult
        // A long recording: 100,000,001 bytes (sparse, so it takes no room).
        RandomAccessFile(ImageUtils.getLastUsedCameraFile(), "rw").use { it.setLength(100_000_001) }
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // The refusal shows as a toast; once it appears, no SendMessagesJob may exist.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.SizeOfAttachmentMoreThan100MB), ShadowToast.getTextOfLatestToast())
        assertTrue(ChatMedia.jobs(SendMessagesJob.TAG) == 0)
    }

    @Test
    fun aPickedDocumentIsSentUnderItsName() {
        val chat = ChatMedia.openChat()
        chat.tap(R.id.rlBtnFile)
        val picker = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("Meeting at noon") }
        // FileProvider reports the file's name as its display name, which becomes the attachment's
        // name.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(provided(notes)))

        idleUntil { ChatMedia.jobs(SendMessagesJob.TAG) > 0 }
        ChatSending.runJobs()
        idleUntil { ChatMedia.sent().size == 1 }
        // Only one attachment is expected, and it carries the document's name and uploaded URL.
        val attachment = ChatMedia.sent()[0].attachments.single()
        assertEquals("notes.txt", attachment.name)
        assertEquals("Meeting at noon", QBServer.content(attachment.url).readText())

        // Another document under the same name is sent with its own content.
        val later = File(app.cacheDir, "later").apply { mkdirs() }.resolve("notes.txt").apply { writeText("Meeting moved to two") }
        chat.tap(R.id.rlBtnFile)
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(provided(later)))
        // Jobs are run on every check, because the second send job may only be scheduled after an
        // earlier check; the loop ends once history holds both messages.
        idleUntil { ChatSending.runJobs(); ChatMedia.sent().size == 2 }
        // The second upload must carry the new text, not the first document's content.
        assertEquals("Meeting moved to two", QBServer.content(ChatMedia.sent()[1].attachments.single().url).readText())
    }

    @Test
    fun aDocumentOver100MBOrWithoutExtensionIsRefused() {
        val chat = ChatMedia.openChat()
        // setLength makes a file of 100,000,001 bytes, one more than 100,000,000, without writing
        // them.
        val big = File(app.cacheDir, "archive.zip").apply { RandomAccessFile(this, "rw").use { it.setLength(100_000_001) } }
        val noExtension = File(app.cacheDir, "README").apply { writeText("read me") }
        chat.tap(R.id.rlBtnFile)
        val picker = shadowOf(chat).nextStartedActivityForResult.intent
        // These URIs have no registered stream, unlike provided(); only the chat's answer to their
        // size and name is checked.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, authority, big)))
        // No idling between delivery and assertion, so the refusal is expected during the result
        // call itself.
        assertEquals(app.getString(R.string.SizeOfAttachmentMoreThan100MB), ShadowToast.getTextOfLatestToast())
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, authority, noExtension)))
        assertEquals(app.getString(R.string.UnknownFileFormat), ShadowToast.getTextOfLatestToast())
        assertTrue(ChatMedia.jobs(SendMessagesJob.TAG) == 0)
        // An empty file list on the server shows that neither refused file was uploaded.
        assertEquals(0, QBServer.files.size)
    }
}
