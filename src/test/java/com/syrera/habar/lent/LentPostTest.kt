package com.syrera.habar.lent

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.idleUntil
import com.syrera.habar.lent.base.model.LentCommentCreateModel
import com.syrera.habar.lent.comment.view.LentCommentsActivity
import com.syrera.habar.lent.create.view.LentCreatePostActivity
import com.syrera.habar.lent.detail.view.LentDetailActivity
import com.syrera.habar.lent.main.view.LentMainActivity
import com.syrera.habar.rest.services.LentService
import com.syrera.habar.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One post: writing it, its detail with likes and the last comments, and its comments. */
@RunWith(RobolectricTestRunner::class)
class LentPostTest {

    @get:Rule
    val standIns = StandIns()

    private fun home(): LentMainActivity {
        val app = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(LentMainActivity::class.java, Intent(app, LentMainActivity::class.java)).setup().get()
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The detail of my newest post, opened by a tap on it in the feed's home. */
    private fun detailOfMyPost(): LentDetailActivity {
        val home = home()
        val mine = home.findViewById<RecyclerView>(R.id.lent_main_my_posts_rv)
        idleUntil { mine.findViewById<View>(R.id.item_lent_my_posts_text) != null }
        mine.getChildAt(0).performClick()
        return next(home, LentDetailActivity::class.java)
    }

    @Test
    fun aPostWrittenFromHomeReachesTheFeedWithItsTags() {
        LentPeople.actAs(LentPeople.signUp("alice", "Alice"))
        val home = home()
        home.findViewById<View>(R.id.lent_main_add_post_btn).performClick()
        val create = next(home, LentCreatePostActivity::class.java)
        val text = create.findViewById<EditText>(R.id.lent_create_text)

        // a blank post is not sent
        text.setText("   ")
        shadowOf(create).clickMenuItem(R.id.menu_lent_create_done)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(create.isFinishing)
        assertTrue(BackendServer.requests().none { it.startsWith("POST /api/v1/newsline ") })

        text.setText("Tea time #green and #black")
        shadowOf(create).clickMenuItem(R.id.menu_lent_create_done)
        idleUntil { create.isFinishing }
        val tagged = LentService.lentApi.searchByTags(listOf("green")).toBlocking().first()
        assertEquals(listOf("Tea time #green and #black"), tagged.map { it.body })
        val detail = LentService.lentApi.getDetailPostInfo("newsline/${tagged[0].id}").toBlocking().first()
        assertEquals(setOf("green", "black"), detail.hashtags.map { it.name }.toSet())
    }

    @Test
    fun theDetailShowsTheLastCommentsAndLikes() {
        val alice = LentPeople.signUp("alice", "Alice")
        val bob = LentPeople.signUp("bob", "Bob")
        val post = LentPeople.post(alice, "Hello all")
        LentPeople.actAs(bob)
        LentService.commentsApi.createComment(LentCommentCreateModel(post, "Nice one")).toBlocking().first()
        LentPeople.actAs(alice)

        val detail = detailOfMyPost()
        assertEquals("Hello all", detail.findViewById<TextView>(R.id.lent_detail_text).text.toString())
        val comments = detail.findViewById<RecyclerView>(R.id.lent_detail_comments_rv)
        idleUntil { comments.findViewById<TextView>(R.id.item_lent_comment_root_text)?.text?.toString() == "Nice one" }
        assertEquals("1", detail.findViewById<TextView>(R.id.lent_detail_comments).text.toString())

        val likes = detail.findViewById<TextView>(R.id.lent_detail_likes)
        assertEquals("0", likes.text.toString())
        detail.findViewById<View>(R.id.lent_detail_likes_mask).performClick()
        idleUntil { likes.text.toString() == "1" }
        assertEquals(1, LentService.lentApi.getDetailPostInfo("newsline/$post").toBlocking().first().likes)
        // a second tap takes the like back
        detail.findViewById<View>(R.id.lent_detail_likes_mask).performClick()
        idleUntil { likes.text.toString() == "0" }
        assertEquals(0, LentService.lentApi.getDetailPostInfo("newsline/$post").toBlocking().first().likes)
    }

    @Test
    fun aCommentWrittenFromTheDetailIsListedAndStored() {
        val alice = LentPeople.signUp("alice", "Alice")
        val post = LentPeople.post(alice, "Hello all")
        val detail = detailOfMyPost()
        detail.findViewById<View>(R.id.lent_detail_comments_btn).performClick()
        val comments = next(detail, LentCommentsActivity::class.java)

        comments.findViewById<EditText>(R.id.lent_comment_input).setText("First!")
        comments.findViewById<View>(R.id.lent_comment_create_btn).performClick()
        val list = comments.findViewById<RecyclerView>(R.id.lent_comment_rv)
        idleUntil { list.findViewById<TextView>(R.id.item_lent_comment_root_text)?.text?.toString() == "First!" }
        assertEquals(listOf("First!"), LentService.commentsApi.getComments(post, 10).toBlocking().first().map { it.body })
    }
}
