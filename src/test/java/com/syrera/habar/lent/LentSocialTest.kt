/*
 * Drives the feed screens under Robolectric against the test backend, checking subscriptions, one
 * user's posts, the paged friends' feed, tag search and post reports. Most tests start from
 * aliceFollowsBob, which signs up two people, has Bob post once with the garden tag and makes
 * Alice follow him through the subscriptions API before any screen opens, so home's first load
 * already sees the subscription. Each test then opens home, clicks a row or menu item, continues
 * in the screen that click started and waits with idleUntil for the views that asynchronous loads
 * fill. Results are checked on screen and also through the service APIs or the requests recorded
 * by BackendServer.
 */
package com.syrera.habar.lent

import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.database.UserHelper
import com.syrera.habar.idleUntil
import com.syrera.habar.lent.base.model.LentSubscriptionModel
import com.syrera.habar.lent.detail.view.LentDetailActivity
import com.syrera.habar.lent.list.view.LentListActivity
import com.syrera.habar.lent.list.view.LentTagListActivity
import com.syrera.habar.lent.list.view.LentUserListActivity
import com.syrera.habar.lent.main.view.LentSearchActivity
import com.syrera.habar.lent.report.view.ReportActivity
import com.syrera.habar.lent.subscriptions.view.LentSubscriptionsActivity
import com.syrera.habar.rest.services.LentService
import com.syrera.habar.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** People and tags in the feed: subscriptions, one user's posts, search, a tag's posts, reports. */
@RunWith(RobolectricTestRunner::class)
class LentSocialTest {

    @get:Rule
    val standIns = StandIns()

    /** Alice, the device's user, follows Bob, who has posted once. */
    private fun aliceFollowsBob() {
        val alice = LentPeople.signUp("alice", "Alice")
        val bob = LentPeople.signUp("bob", "Bob")
        LentPeople.post(bob, "Bob's news #garden", listOf("garden"))
        // Alice becomes the acting user only after Bob has posted, so the subscription below and
        // every screen opened later act as her.
        LentPeople.actAs(alice)
        // toBlocking().first() waits for the single response, so the subscription exists on the
        // server before home loads.
        LentService.subscriptionsApi.createSubscription(LentSubscriptionModel(alice.id, bob.id)).toBlocking().first()
    }

    @Test
    fun aSubscriptionOnHomeOpensThatUsersPostsWhereIUnsubscribe() {
        aliceFollowsBob()
        val home = home()
        val subscriptions = home.findViewById<RecyclerView>(R.id.lent_main_subscriptions_rv)
        // The subscriptions strip fills asynchronously; with one followed user exactly one row
        // appears, and clicking earlier would find no child at position 0.
        idleUntil { subscriptions.childCount == 1 }
        subscriptions.getChildAt(0).performClick()
        val bobs = next(home, LentUserListActivity::class.java)

        val posts = bobs.findViewById<RecyclerView>(R.id.lent_user_posts_rv)
        // findViewById returns null until the first post row is bound, hence the safe calls inside
        // the wait.
        idleUntil { posts.findViewById<TextView>(R.id.item_lent_posts_text)?.text?.toString() == "Bob's news #garden" }
        val button = bobs.findViewById<TextView>(R.id.lent_userinfo_subscribe_btn)
        // Opened from a subscription, the profile's button starts in the followed state.
        assertEquals("Unsubscribe", button.text.toString())
        // Each click toggles the subscription on the server: unsubscribing leaves Alice's list
        // empty and subscribing again brings it back to one entry, so button text and server state
        // are checked to agree both ways.
        button.performClick()
        idleUntil { button.text.toString() == "Subscribe" }
        assertTrue(LentService.subscriptionsApi.getSubscriptions(LentPeople.me()).toBlocking().first().isEmpty())
        button.performClick()
        idleUntil { button.text.toString() == "Unsubscribe" }
        assertEquals(1, LentService.subscriptionsApi.getSubscriptions(LentPeople.me()).toBlocking().first().size)
    }

    @Test
    fun theSubscriptionsAndFriendsPostsTitlesOpenTheirFullLists() {
        aliceFollowsBob()
        val home = home()
        // The title above the subscriptions strip opens the full list of subscriptions.
        home.findViewById<View>(R.id.lent_main_title_wrapper).performClick()
        val all = next(home, LentSubscriptionsActivity::class.java)
        val list = all.findViewById<RecyclerView>(R.id.lent_subscriptions_rv)
        idleUntil { list.findViewById<TextView>(R.id.item_lent_subscription_full_name)?.text?.toString() == "Bob" }
        // The second title is clicked on home again, and next reads what home started after that
        // click.
        home.findViewById<View>(R.id.lent_main_friend_posts_title_wrapper).performClick()
        val feed = next(home, LentListActivity::class.java).findViewById<RecyclerView>(R.id.lent_posts_rv)
        idleUntil { feed.findViewById<TextView>(R.id.item_lent_posts_text)?.text?.toString() == "Bob's news #garden" }
    }

    @Test
    fun theFullFeedPagesThroughEveryPostOnce() {
        val alice = LentPeople.signUp("alice", "Alice")
        val bob = LentPeople.signUp("bob", "Bob")
        (1..13).forEach { LentPeople.post(bob, "Post $it") }
        LentPeople.actAs(alice)
        val home = home()
        home.findViewById<View>(R.id.lent_main_friend_posts_title_wrapper).performClick()
        val feed = next(home, LentListActivity::class.java).findViewById<RecyclerView>(R.id.lent_posts_rv)
        // Reads the text bound at each adapter position; a position with no bound view holder
        // gives null, which the wait below rejects.
        fun texts() = (0 until feed.adapter!!.itemCount).map {
            feed.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.item_lent_posts_text)?.text?.toString()
        }
        // A tall list binds every row, so the next page is asked for as soon as one is shown.
        idleUntil { feed.layout(0, 0, 1000, 100000); texts().size >= 13 && null !in texts() }
        // Comparing with the exact 13-item list checks order and that paging added nothing twice:
        // a page fetched twice would make itemCount exceed 13.
        assertEquals((13 downTo 1).map { "Post $it" }, texts())
    }

    @Test
    fun aTagFoundBySearchListsItsPosts() {
        aliceFollowsBob()
        val home = home()
        // Search is reached through home's options menu item, as a tap on it would.
        shadowOf(home).optionsMenu.performIdentifierAction(R.id.menu_lent_search, 0)
        val search = next(home, LentSearchActivity::class.java)
        // The tag tab is selected before querying so that the query searches tags.
        search.findViewById<TabLayout>(R.id.lent_search_tab_layout).getTabAt(LentSearchActivity.POSITION_SEARCH_TAG)!!.select()
        // "gar" is a prefix of the garden tag on Bob's post; passing false sets the text without
        // submitting it.
        search.findViewById<SearchView>(R.id.lent_search_view).setQuery("gar", false)
        val tags = search.findViewById<RecyclerView>(R.id.lent_search_tags_rv)
        idleUntil { tags.findViewById<TextView>(R.id.lent_tag_name) != null }
        // The first tag row opens that tag's post list, which must contain Bob's post.
        tags.getChildAt(0).performClick()
        val tagged = next(search, LentTagListActivity::class.java)
        val posts = tagged.findViewById<RecyclerView>(R.id.lent_tag_posts_rv)
        idleUntil { posts.findViewById<TextView>(R.id.item_lent_posts_text)?.text?.toString() == "Bob's news #garden" }
    }

    @Test
    fun aPostIsReportedFromItsDetailOnceAReasonIsChosen() {
        aliceFollowsBob()
        val home = home()
        val friends = home.findViewById<RecyclerView>(R.id.lent_main_friend_posts_rv)
        idleUntil { friends.findViewById<View>(R.id.item_lent_posts_text) != null }
        friends.getChildAt(0).performClick()
        val detail = next(home, LentDetailActivity::class.java)
        // Reporting starts from the detail screen's options menu.
        shadowOf(detail).optionsMenu.performIdentifierAction(R.id.menu_lent_detail_report, 0)
        val report = next(detail, ReportActivity::class.java)

        // no reason chosen: nothing is sent
        shadowOf(report).clickMenuItem(R.id.menu_lent_report_done)
        // The done action is refused with a toast while no reason row is selected.
        assertEquals("Choose a reason", ShadowToast.getTextOfLatestToast())
        assertTrue(BackendServer.requests().none { it.contains("newsline/report") })

        val reasons = report.findViewById<RecyclerView>(R.id.lent_report_rv)
        // Reasons fill the list asynchronously, so the first row is clicked only once one exists.
        idleUntil { reasons.childCount > 0 }
        // With the first reason and a note, the request must carry the post's news_id and the note
        // text.
        reasons.getChildAt(0).performClick()
        report.findViewById<EditText>(R.id.lent_report_note_inp).setText("spam")
        shadowOf(report).clickMenuItem(R.id.menu_lent_report_done)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Report sent" }
        // single fails if the report reached the server more than once or not at all, so it also
        // shows that the refused attempt sent nothing.
        val sent = BackendServer.requests().single { it.startsWith("POST /api/v1/newsline/report") }
        // Passing sent as the message prints the whole request when the check fails.
        assertTrue(sent, sent.contains("\"news_id\"") && sent.contains("spam"))
    }

    @Test
    fun someoneFoundInPeopleSearchIsFollowedAndReportedThroughTheirPost() {
        val alice = LentPeople.signUp("alice", "Alice")
        val bob = LentPeople.signUp("bob", "Bob")
        LentPeople.post(bob, "Bob's news")
        LentPeople.actAs(alice)
        UserHelper.save(bob).await() // the device knows Bob, as it does after a chat
        val home = home()
        shadowOf(home).optionsMenu.performIdentifierAction(R.id.menu_lent_search, 0)
        val search = next(home, LentSearchActivity::class.java)
        // The query is upper case while the name is "Bob"; the test expects the match to ignore
        // case.
        search.findViewById<SearchView>(R.id.lent_search_view).setQuery("BO", false)
        val people = search.findViewById<RecyclerView>(R.id.lent_search_users_rv)
        idleUntil { people.findViewById<TextView>(R.id.item_lent_subscription_full_name)?.text?.toString() == "Bob" }
        // The subscribe button inside the row follows Bob without opening his profile; the wait
        // polls the server until Bob is Alice's only publisher.
        people.getChildAt(0).findViewById<View>(R.id.item_lent_subscription_full_subscribe_btn).performClick()
        idleUntil { LentService.subscriptionsApi.getSubscriptions(LentPeople.me()).toBlocking().first().map { it.publisherId } == listOf(bob.id) }

        // A click on the row itself, not its button, opens Bob's posts.
        people.getChildAt(0).performClick()
        val bobs = next(search, LentUserListActivity::class.java)
        val posts = bobs.findViewById<RecyclerView>(R.id.lent_user_posts_rv)
        idleUntil { posts.findViewById<View>(R.id.item_lent_posts_menu_btn)?.visibility == View.VISIBLE }
        posts.findViewById<View>(R.id.item_lent_posts_menu_btn).performClick()
        // The first popup entry is expected to open the report screen, as the next line checks.
        chooseInPopup(0)
        val report = next(bobs, ReportActivity::class.java)
        val reasons = report.findViewById<RecyclerView>(R.id.lent_report_rv)
        idleUntil { reasons.childCount > 0 }
        reasons.getChildAt(1).performClick()
        shadowOf(report).clickMenuItem(R.id.menu_lent_report_done)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Report sent" }
        val sent = BackendServer.requests().single { it.startsWith("POST /api/v1/newsline/report") }
        // Reported from a post in a user's list, the request names the violator by Bob's id as
        // well as the post.
        assertTrue(sent, sent.contains("\"violator_id\":${bob.id}") && sent.contains("\"news_id\""))
    }

}
