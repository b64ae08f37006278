/*
 * Drives one post through the feed's screens under Robolectric: writing it with text, tags and
 * attachments, liking it and reading its last comments in the detail, editing and deleting it, and
 * commenting on it. Screens are reached as a user reaches them, by clicking views and then
 * building each next activity from the intent the previous one started. Each step is checked both
 * on screen and in what the backend holds, read back through LentService or the BackendServer
 * request log. LentPeople.post and actAs switch the device's user, so the order of those calls
 * decides whose session each request carries.
 */
package com.syrera.habar.lent

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.lent.report.view.ReportActivity
import com.syrera.habar.utils.ImageUtils
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.idleUntil
import com.syrera.habar.lent.base.model.LentCommentCreateModel
import com.syrera.habar.lent.comment.adapter.LentCommentsDelegateAdapter
import com.syrera.habar.lent.comment.view.LentCommentsActivity
import com.syrera.habar.lent.create.view.LentCreatePostActivity
import com.syrera.habar.lent.detail.view.LentDetailActivity
import com.syrera.habar.rest.services.LentService
import com.syrera.habar.stub.server.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers

/** One post: writing it, its detail with likes and the last comments, and its comments. */
@RunWith(RobolectricTestRunner::class)
class LentPostTest {

    @get:Rule
    val standIns = StandIns()

    /**
     * aPostGetsAPickedImageAndAVideoFromTheCamera replaces the IO scheduler through RxJavaHooks;
     * resetting after every test keeps that change out of the next test.
     */
    @After
    fun resetHooks() = RxJavaHooks.reset()

    /** The detail of my newest post, opened by a tap on it in the feed's home. */
    private fun detailOfMyPost(): LentDetailActivity {
        val home = home()
        val mine = home.findViewById<RecyclerView>(R.id.lent_main_my_posts_rv)
        // The my-posts list fills after the activity starts, so the tap waits until at least one
        // post item is bound.
        idleUntil { mine.findViewById<View>(R.id.item_lent_my_posts_text) != null }
        // Every test that calls this has posted exactly once as the device's user, so the first
        // row of my posts is that post.
        mine.getChildAt(0).performClick()
        // next fails unless the tap started LentDetailActivity, then builds that activity from the
        // started intent.
        return next(home, LentDetailActivity::class.java)
    }

    /** Alice, the device's user, starts a post from the feed's home. */
    private fun newPost(): LentCreatePostActivity {
        // Signing up alone leaves the device's user unchanged; no post is made here that would
        // call actAs, so it is called directly.
        LentPeople.actAs(LentPeople.signUp("alice", "Alice"))
        val home = home()
        home.findViewById<View>(R.id.lent_main_add_post_btn).performClick()
        return next(home, LentCreatePostActivity::class.java)
    }

    @Test
    fun aPostWrittenFromHomeReachesTheFeedWithItsTags() {
        val create = newPost()
        val text = create.findViewById<EditText>(R.id.lent_create_text)

        // a blank post is not sent
        text.setText("   ")
        shadowOf(create).clickMenuItem(R.id.menu_lent_create_done)
        // Idling the main looper runs whatever the click posted, so the checks below see its full
        // effect.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(create.isFinishing)
        // The trailing space makes the prefix match only the create-post request, not longer paths
        // such as /api/v1/newsline/report.
        assertTrue(BackendServer.requests().none { it.startsWith("POST /api/v1/newsline ") })

        text.setText("Tea time #green and #black")
        shadowOf(create).clickMenuItem(R.id.menu_lent_create_done)
        idleUntil { create.isFinishing }
        // Searching for "green" alone must find the post, so each #word of the text becomes its
        // own tag.
        val tagged = LentService.lentApi.searchByTags(listOf("green")).toBlocking().first()
        assertEquals(listOf("Tea time #green and #black"), tagged.map { it.body })
        val detail = LentService.lentApi.getDetailPostInfo("newsline/${tagged[0].id}").toBlocking().first()
        // Compared as sets, so the order in which the backend lists hashtags does not matter.
        assertEquals(setOf("green", "black"), detail.hashtags.map { it.name }.toSet())
    }

    @Test
    fun theDetailShowsTheLastCommentsAndLikes() {
        val alice = LentPeople.signUp("alice", "Alice")
        val bob = LentPeople.signUp("bob", "Bob")
        val post = LentPeople.post(alice, "Hello all")
        // Bob's comment must be made under his session; Alice is then made the device's user again
        // so that detailOfMyPost opens her post.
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
        // The tap goes to the mask view, not to the likes text itself.
        detail.findViewById<View>(R.id.lent_detail_likes_mask).performClick()
        idleUntil { likes.text.toString() == "1" }
        // The backend count confirms the like was stored, not only drawn.
        assertEquals(1, LentService.lentApi.getDetailPostInfo("newsline/$post").toBlocking().first().likes)
        // a second tap takes the like back
        detail.findViewById<View>(R.id.lent_detail_likes_mask).performClick()
        idleUntil { likes.text.toString() == "0" }
        val marks = LentService.lentApi.getDetailPostInfo("newsline/$post").toBlocking().first()
        // Both counts are zero, so taking the like back is not stored as a dislike.
        assertEquals(listOf(0, 0), listOf(marks.likes, marks.dislikes))
    }

    @Test
    fun aCommentWrittenFromTheDetailIsListedAndStored() {
        val alice = LentPeople.signUp("alice", "Alice")
        val post = LentPeople.post(alice, "Hello all")
        val detail = detailOfMyPost()
        detail.findViewById<View>(R.id.lent_detail_comments_btn).performClick()
        val comments = next(detail, LentCommentsActivity::class.java)
        val list = comments.findViewById<RecyclerView>(R.id.lent_comment_rv)
        // The first page, empty, is in (a later one would replace the list).
        idleUntil { (list.adapter as LentCommentsDelegateAdapter).allCommentsLoaded }

        comments.findViewById<EditText>(R.id.lent_comment_input).setText("First!")
        comments.findViewById<View>(R.id.lent_comment_create_btn).performClick()
        idleUntil { list.findViewById<TextView>(R.id.item_lent_comment_root_text)?.text?.toString() == "First!" }
        // The backend's list for the post holds exactly the new comment's body.
        assertEquals(listOf("First!"), LentService.commentsApi.getComments(post, 10).toBlocking().first().map { it.body })
    }

    /** The comments of Alice's post, where Bob has commented, opened from the post's detail. */
    private inner class Thread {
        /**
         * Properties initialise top to bottom before init runs: both accounts, then Alice's post,
         * which leaves Alice as the device's user.
         */
        val alice = LentPeople.signUp("alice", "Alice")
        val bob = LentPeople.signUp("bob", "Bob")
        val post = LentPeople.post(alice, "Hello all")
        val comments: LentCommentsActivity
        val list: RecyclerView

        init {
            // Bob comments under his own session, so the comment's author differs from the post's
            // author; the report test relies on this for violator_id.
            LentPeople.actAs(bob)
            LentService.commentsApi.createComment(LentCommentCreateModel(post, "Nice one")).toBlocking().first()
            LentPeople.actAs(alice)
            val detail = detailOfMyPost()
            detail.findViewById<View>(R.id.lent_detail_comments_btn).performClick()
            comments = next(detail, LentCommentsActivity::class.java)
            list = comments.findViewById(R.id.lent_comment_rv)
            // The thread counts as ready only once Bob's comment row is bound.
            idleUntil { list.findViewById<TextView>(R.id.item_lent_comment_root_text)?.text?.toString() == "Nice one" }
        }

        /**
         * A reply is made by tapping a row's reply button before calling this, as
         * aCommentIsLikedAndAnswered does.
         */
        fun write(text: String) {
            comments.findViewById<EditText>(R.id.lent_comment_input).setText(text)
            comments.findViewById<View>(R.id.lent_comment_create_btn).performClick()
        }

        /**
         * Covers only the rows the RecyclerView has laid out, not every adapter item.
         */
        fun rows(): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

        /**
         * first throws NoSuchElementException when no laid-out row shows the given text.
         */
        fun rowOf(text: String) = rows().first { it.findViewById<TextView>(R.id.item_lent_comment_root_text)?.text?.toString() == text }

        /**
         * Reads what the backend holds for the post, not what the screen shows.
         */
        fun stored() = LentService.commentsApi.getComments(post, 10).toBlocking().first()
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that were posted with a delay
     * up to that time.
     */
    private fun elapse(millis: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun aPostGetsAPickedImageAndAVideoFromTheCamera() {
        val create = newPost()
        val attachments = create.findViewById<RecyclerView>(R.id.lent_create_attachments_rv)

        create.findViewById<View>(R.id.lent_create_attach_img).performClick()
        val chooser = shadowOf(create).nextStartedActivityForResult
        // The image button starts a chooser for result; the test answers it itself with a file
        // Uri.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val photo = File(create.cacheDir, "photo.png")
        // A blank 40 by 30 RGB PNG is written into the cache, so the app has a real image file to
        // read.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo)
        shadowOf(create).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idleUntil { attachments.adapter!!.itemCount == 1 }

        // a camera app is there; it records into the file the app hands it
        shadowOf(create.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Record" } })
        create.findViewById<View>(R.id.lent_create_attach_video).performClick()
        val camera = shadowOf(create).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.action)
        val clip = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)
        // The app is expected to read the recording from the file it handed the camera, so bytes
        // are written there before the result arrives; the result itself carries no data.
        ImageUtils.getLastUsedCameraFile()!!.writeBytes(clip)
        shadowOf(create).receiveResult(camera.intent, Activity.RESULT_OK, null)
        idleUntil { attachments.adapter!!.itemCount == 2 }

        create.findViewById<EditText>(R.id.lent_create_text).setText("Holiday")
        shadowOf(create).clickMenuItem(R.id.menu_lent_create_done)
        idleUntil { create.isFinishing }
        // The detail shows each attachment once, the first (the preview) included; its data comes in as it opens.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        assertEquals(2, detailOfMyPost().findViewById<RecyclerView>(R.id.lent_detail_attachments_rv).adapter!!.itemCount)
    }

    @Test
    fun myPostIsEditedFromItsDetailThenDeleted() {
        val alice = LentPeople.signUp("alice", "Alice")
        val post = LentPeople.post(alice, "First draft")
        val detail = detailOfMyPost()
        // The edit item starts LentCreatePostActivity for result, and the test builds that
        // activity from the same intent.
        shadowOf(detail).optionsMenu.performIdentifierAction(R.id.menu_lent_detail_edit, 0)
        val toEdit = shadowOf(detail).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(LentCreatePostActivity::class.java, toEdit.intent).setup().get()
        val text = edit.findViewById<EditText>(R.id.lent_create_text)
        // When editing, the create screen opens prefilled with the current body.
        assertEquals("First draft", text.text.toString())
        text.setText("Second draft #fresh")
        shadowOf(edit).clickMenuItem(R.id.menu_lent_create_done)
        idleUntil { edit.isFinishing }
        // The edit screen's result code and intent are handed back to the detail by hand, as the
        // system would do on return; the detail then shows the new text at once.
        shadowOf(detail).receiveResult(toEdit.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("Second draft #fresh", detail.findViewById<TextView>(R.id.lent_detail_text).text.toString())
        val stored = LentService.lentApi.getDetailPostInfo("newsline/$post").toBlocking().first()
        // single() fails unless exactly one hashtag, fresh, came from the new body.
        assertEquals(listOf("Second draft #fresh", "fresh"), listOf(stored.body, stored.hashtags.single().name))

        // deleting asks first; "No" keeps the post
        shadowOf(detail).optionsMenu.performIdentifierAction(R.id.menu_lent_detail_remove, 0)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        assertFalse(detail.isFinishing)
        shadowOf(detail).optionsMenu.performIdentifierAction(R.id.menu_lent_detail_remove, 0)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Confirming deletes the post and closes the detail; afterwards the backend's news list
        // for me is empty.
        idleUntil { detail.isFinishing }
        assertTrue(LentService.lentApi.getUserNews(LentPeople.me()).toBlocking().first().news.isEmpty())
    }

    @Test
    fun aCommentIsLikedAndAnswered() {
        val thread = Thread()
        val row = thread.rowOf("Nice one")
        row.findViewById<View>(R.id.item_lent_comment_root_like_btn).performClick()
        idleUntil { row.findViewById<TextView>(R.id.item_lent_comment_root_likes_count_tv).text.toString() == "1" }

        // Tapping reply on Bob's comment makes the next comment written an answer to it.
        row.findViewById<View>(R.id.item_lent_comment_root_reply_btn).performClick()
        thread.write("Thanks, Bob")
        // Each check first moves the main looper 200 ms ahead, so any work the screen posts with a
        // delay can run before the answer row is looked for.
        idleUntil { elapse(200); thread.list.findViewById<TextView>(R.id.item_lent_comment_child_text)?.text?.toString() == "Thanks, Bob" }
        // The answer is stored as a child, so the post still has one root comment, which carries
        // both the like and the answer in childs.
        val stored = thread.stored().single()
        assertEquals(1, stored.likes)
        assertEquals(listOf("Thanks, Bob"), stored.childs!!.map { it.body })
    }

    @Test
    fun anotherUsersCommentIsReportedAndMyOwnDeleted() {
        val thread = Thread()
        thread.write("Mine")
        idleUntil { thread.rows().any { it.findViewById<TextView>(R.id.item_lent_comment_root_text)?.text?.toString() == "Mine" } }

        // The first item of the menu on Bob's comment must open ReportActivity, as the next line
        // asserts.
        thread.rowOf("Nice one").findViewById<View>(R.id.item_lent_comment_root_menu_btn).performClick()
        chooseInPopup(0)
        val report = next(thread.comments, ReportActivity::class.java)
        val reasons = report.findViewById<RecyclerView>(R.id.lent_report_rv)
        // Reasons load after the screen opens; the test then picks the first one.
        idleUntil { reasons.childCount > 0 }
        reasons.getChildAt(0).performClick()
        shadowOf(report).clickMenuItem(R.id.menu_lent_report_done)
        idleUntil { BackendServer.requests().any { it.startsWith("POST /api/v1/newsline/report") } }
        // single also fails if the report was sent more than once.
        val sent = BackendServer.requests().single { it.startsWith("POST /api/v1/newsline/report") }
        // The body must name a comment and give Bob, the comment's author, as violator; on failure
        // the body itself is shown as the message.
        assertTrue(sent, sent.contains("\"comment_id\"") && sent.contains("\"violator_id\":${thread.bob.id}"))

        // my own comment is selected by a long press and removed from the action bar
        thread.rowOf("Mine").performLongClick()
        // The remove action is found through the window's decor view, because it is not part of
        // the activity's own layout.
        thread.comments.window.decorView.findViewById<View>(R.id.menu_lent_comments_remove).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Mine was written last yet comes first, so stored comments are listed newest first. It is
        // still returned, flagged as deleted, while Bob's stays.
        idleUntil { thread.stored().map { it.deleted } == listOf(true, false) }
        // The screen drops the row once the deletion is done.
        idleUntil { thread.rows().none { it.findViewById<TextView>(R.id.item_lent_comment_root_text)?.text?.toString() == "Mine" } }
    }

}
