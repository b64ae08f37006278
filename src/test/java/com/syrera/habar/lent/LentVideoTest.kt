/*
 * Uploads a short video file as Alice, makes a post with it as the attachment and walks the
 * screens to the player, checking that the player's URL serves back exactly the uploaded bytes.
 * The upload returns a file id that goes into the post's attachment set; home's list of Alice's
 * own posts opens the detail, whose first attachment starts LentVideoActivity. The player is built
 * from that very intent, and its url is fetched with a fresh OkHttp client.
 */
package com.syrera.habar.lent

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.idleUntil
import com.syrera.habar.lent.base.model.LentCreateModel
import com.syrera.habar.lent.base.view.LentVideoActivity
import com.syrera.habar.lent.detail.view.LentDetailActivity
import com.syrera.habar.lent.main.view.LentMainActivity
import com.syrera.habar.rest.services.LentService
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A post's video: its attachment in the detail opens the player on the uploaded file. */
@RunWith(RobolectricTestRunner::class)
class LentVideoTest {

    @get:Rule
    val standIns = StandIns()

    @Test
    fun theVideoOfAPostPlaysTheUploadedFile() {
        LentPeople.actAs(LentPeople.signUp("alice", "Alice"))
        // Only the round trip of these bytes matters; they are compared byte for byte at the end.
        val clip = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)
        // Builds the plain-text form parts that the upload call takes besides the file.
        val text = { s: String -> RequestBody.create(MediaType.parse("text/plain"), s) }
        val file = MultipartBody.Part.createFormData("file", "clip.mp4", RequestBody.create(MediaType.parse("video/mp4"), clip))
        // The fileId from the upload response is what links the stored file to the post.
        val id = LentService.lentApi.uploadFile(file, text(""), text("video")).toBlocking().first().fileId
        // The id is the post's only attachment; blocking on the response means the post exists
        // before home loads.
        LentService.lentApi.createPost(LentCreateModel("Title", "My clip", null, setOf(id), null, emptyList())).toBlocking().first()

        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(LentMainActivity::class.java, Intent(app, LentMainActivity::class.java)).setup().get()
        val mine = home.findViewById<RecyclerView>(R.id.lent_main_my_posts_rv)
        idleUntil { mine.findViewById<View>(R.id.item_lent_my_posts_text) != null }
        mine.getChildAt(0).performClick()
        // nextStartedActivity is the intent the row click started, so the detail gets the extras
        // the list put there.
        val detail = Robolectric.buildActivity(LentDetailActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val attachments = detail.findViewById<RecyclerView>(R.id.lent_detail_attachments_rv)
        idleUntil { attachments.childCount > 0 }
        attachments.getChildAt(0).performClick()

        val play = shadowOf(detail).nextStartedActivity
        // Checking the target class first gives a clear failure if the attachment opened something
        // other than the player.
        assertEquals(LentVideoActivity::class.java.name, play.component!!.className)
        val player = Robolectric.buildActivity(LentVideoActivity::class.java, play).setup().get()
        // A new OkHttpClient with default settings shows that the url alone is enough to get the
        // file.
        val served = OkHttpClient().newCall(Request.Builder().url(player.url).build()).execute().body()!!.bytes()
        assertArrayEquals(clip, served)
    }
}
