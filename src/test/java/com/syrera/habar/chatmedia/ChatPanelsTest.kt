/*
 * Drives the chat screen under Robolectric to check four ways of attaching media: a sticker from
 * the sticker popup, an emoji typed into the message field, a nearby place chosen in a separate
 * picker screen, and a postcard chosen and confirmed in two more screens. Each test opens a chat
 * through ChatMedia and taps a button. It then either reads the popup window the app showed last,
 * or builds the activity the chat started for result and hands that activity's result back with
 * receiveResult. Sent messages are checked through ChatMedia.sent(), whose system-info property
 * info parses as JSON. Where sending goes through a queued job, the test waits for a job tagged
 * SendMessagesJob.TAG and runs it with ChatSending.runJobs before looking for the message.
 */
package com.syrera.habar.chatmedia

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.google.gson.JsonParser
import com.syrera.habar.R
import com.syrera.habar.chat.ChatSending
import com.syrera.habar.StandIns
import com.syrera.habar.idleUntil
import github.ankushsachdeva.emojicon.Emojicon
import com.syrera.habar.location.LocationActivity
import com.syrera.habar.namaz.postcards.PostcardConfirmActivity
import com.syrera.habar.namaz.postcards.PostcardListActivity
import com.syrera.habar.services.chatjob.SendMessagesJob
import com.syrera.habar.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The chat's sticker and emoji panels, and the place and postcard pickers. */
@RunWith(RobolectricTestRunner::class)
class ChatPanelsTest {

    /**
     * JUnit applies this rule around each test in the class.
     */
    @get:Rule
    val standIns = StandIns()

    /**
     * A getter rather than a stored value, so each use reads the application of the Robolectric
     * environment the current test runs in.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Parses the KEY_MESSAGE_SYSTEM_INFO property of the index-th sent message as a JSON object.
     * The index must be below ChatMedia.sent().size, and the cast fails if the property is not a
     * String.
     */
    private fun info(index: Int) = JsonParser().parse(ChatMedia.sent()[index].getProperty("KEY_MESSAGE_SYSTEM_INFO") as String).asJsonObject

    /** The popup shown last over the in-app keyboard, laid out. */
    private fun popup(): View {
        // The popup waits for the keyboard panel to be laid out, which takes a frame.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); shadowOf(app).latestPopupWindow?.isShowing == true }
        // measure(0, 0) passes UNSPECIFIED specs, and the 1000 by 1000 layout gives the popup's
        // children real bounds; lists inside have no bound view holders until they are laid out.
        return shadowOf(app).latestPopupWindow.contentView.apply { measure(0, 0); layout(0, 0, 1000, 1000) }
    }

    @Test
    fun aStickerFromThePanelIsSent() {
        val chat = ChatMedia.openChat()
        chat.tap(R.id.chat_button_stickers)
        // The sticker list is laid out on its own as well, because
        // findViewHolderForAdapterPosition returns null for any position without a bound holder.
        val stickers = popup().findViewById<RecyclerView>(R.id.rv_stickers1).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        // Taps the sticker at adapter position 2; the assertion below expects id 3 in the sent
        // system info, so position 2 maps to sticker id 3 in this data.
        stickers.findViewHolderForAdapterPosition(2)!!.itemView.performClick()

        // Sending is queued, not immediate: the test waits until at least one job has
        // SendMessagesJob.TAG, runs the queued jobs, and only then expects exactly one sent
        // message.
        idleUntil { ChatMedia.jobs(SendMessagesJob.TAG) > 0 }
        ChatSending.runJobs()
        idleUntil { ChatMedia.sent().size == 1 }
        assertEquals(3, info(0)["id"].asInt)
    }

    @Test
    fun emojiFromThePopupGoIntoTheText() {
        val chat = ChatMedia.openChat()
        val input = chat.findViewById<EditText>(R.id.etMessage)
        input.setText("Hi ")
        // The cursor goes after "Hi ", whose length is 3, so the picked emoji is inserted at the
        // end and the field reads "Hi " followed by the emoji.
        input.setSelection(3)
        chat.tap(R.id.ivSmiles)
        val pages = popup().findViewById<ViewPager>(R.id.emojis_pager)
        // The popup opens on the people page.
        val people = (0 until pages.childCount).map { pages.getChildAt(it).findViewById<GridView>(R.id.Emoji_GridView) }
                .single { it.adapter.count > 0 && (it.adapter.getItem(0) as Emojicon).emoji == "\uD83D\uDE00" }
        // performItemClick on position 0 with id 0 picks the first emoji of the grid found above,
        // without needing the grid laid out.
        people.performItemClick(null, 0, 0)
        assertEquals("Hi \uD83D\uDE00", input.text.toString())
    }

    @Test
    fun aNearbyPlacePickedInLocationActivityIsSent() {
        // Both location permissions are granted and the GPS provider is enabled before the chat
        // opens, so the picker can register for GPS updates that simulateLocation then reaches.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val chat = ChatMedia.openChat()
        chat.tap(R.id.rlBtngetLocation)
        // Takes the intent the chat started for result. The same intent is later passed to
        // receiveResult so that the result is routed back to this request.
        val started = shadowOf(chat).nextStartedActivityForResult
        assertEquals(LocationActivity::class.java.name, started.intent.component!!.className)
        // The picker is built from the started intent, so it gets the extras the chat put on it.
        val picker = Robolectric.buildActivity(LocationActivity::class.java, started.intent).setup().get()
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.7560; longitude = 37.6180; accuracy = 5f }
        val list = picker.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
        // The GPS reports where we are until the screen has asked for a fix and listed the places around it.
        idleUntil { locations.simulateLocation(here); list.measure(0, 0); list.layout(0, 0, 1000, 3000); list.findViewHolderForAdapterPosition(0) != null }
        // One fix is all the screen needs: the GPS is let go.
        assertEquals(emptyList<Any>(), locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
        val nearest = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The nearest place's name is also expected as the sent message's signature further down.
        assertEquals("Morning Bakery", nearest.findViewById<TextView>(R.id.li_google_place_text_view_name).text.toString())
        nearest.findViewById<View>(R.id.li_google_place_send).performClick()
        // The send button finishes the picker. Robolectric does not pass results between
        // activities built separately, so the picker's result code and intent are handed to the
        // chat by hand.
        assertTrue(picker.isFinishing)
        shadowOf(chat).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        idleUntil { ChatMedia.jobs(SendMessagesJob.TAG) > 0 }
        ChatSending.runJobs()
        idleUntil { ChatMedia.sent().size == 1 }
        assertEquals("Morning Bakery", info(0)["signature"].asString)
        // Compared with a tolerance of 1e-6 because the latitude goes through JSON as a double.
        assertEquals(55.7560, info(0)["latitude"].asDouble, 1e-6)
        assertTrue(BackendServer.requests().any { it.contains("nearbysearch") })
        // The map request carries the coordinates as "55.756,37.618": 55.7560 and 37.6180 print as
        // doubles in their shortest form, without the trailing zeros.
        assertTrue(BackendServer.requests().any { it.contains("staticmap") && it.contains("55.756,37.618") })
    }

    @Test
    fun aPostcardFromTheListIsSentToTheChat() {
        val chat = ChatMedia.openChat()
        chat.tap(R.id.rlBtnsendPostcard)
        val started = shadowOf(chat).nextStartedActivityForResult
        val cards = Robolectric.buildActivity(PostcardListActivity::class.java, started.intent).setup().get()
        val grid = cards.findViewById<RecyclerView>(R.id.list_recycler_view)
        // Measure and layout are repeated inside the wait, because a holder for position 0 exists
        // only after the list has data and a layout pass has bound it.
        idleUntil { grid.measure(0, 0); grid.layout(0, 0, 1000, 3000); grid.findViewHolderForAdapterPosition(0) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The confirm screen comes from a plain startActivity on the list screen, not one for
        // result, so it is read with nextStartedActivity.
        val confirm = Robolectric.buildActivity(PostcardConfirmActivity::class.java, shadowOf(cards).nextStartedActivity).setup().get()
        confirm.findViewById<EditText>(R.id.edit_postcard_text).setText("Eid Mubarak")
        confirm.findViewById<View>(R.id.ivSendPostCard).performClick()

        // Sending from the confirm screen makes the list screen finish with RESULT_OK. Unlike the
        // other tests, no job is run here before the message shows up in sent().
        idleUntil { cards.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(cards).resultCode)
        idleUntil { ChatMedia.sent().size == 1 }
        assertEquals("Eid Mubarak", info(0)["text"].asString)
        shadowOf(chat).receiveResult(started.intent, shadowOf(cards).resultCode, shadowOf(cards).resultIntent)
        // The chat shows the sent postcard 300 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val messages = chat.findViewById<RecyclerView>(R.id.rvMessages)
        // The chat's message list reaches one item only after the delayed refresh above, and is
        // laid out on each pass so that the adapter count is current.
        idleUntil { messages.measure(0, 0); messages.layout(0, 0, 1000, 2000); messages.adapter!!.itemCount == 1 }
    }
}
