/*
 * Builds a home with content in every section and checks what LentMainActivity shows: Bob posts
 * once, Alice posts twice, and Alice subscribes to Bob. LentPeople.post switches the device's user
 * to whoever posts. Alice posts last, so she is the device's user both when the subscription is
 * created and when the home opens.
 */
package com.syrera.habar.lent

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.idleUntil
import com.syrera.habar.lent.base.model.LentSubscriptionModel
import com.syrera.habar.lent.main.view.LentMainActivity
import com.syrera.habar.rest.services.LentService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The feed's home: my latest post, my first subscriptions, my friends' posts. */
@RunWith(RobolectricTestRunner::class)
class LentHomeTest {

    @get:Rule
    val standIns = StandIns()

    @Test
    fun homeShowsMyLatestPostMySubscriptionsAndTheFeed() {
        val alice = LentPeople.signUp("alice", "Alice")
        val bob = LentPeople.signUp("bob", "Bob")
        LentPeople.post(bob, "Bob's news")
        LentPeople.post(alice, "Alice's first")
        LentPeople.post(alice, "Alice's second")
        // Sent under Alice's session, with Alice's id first and Bob's second in the model.
        LentService.subscriptionsApi.createSubscription(LentSubscriptionModel(alice.id, bob.id)).toBlocking().first()

        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(LentMainActivity::class.java, Intent(app, LentMainActivity::class.java)).setup().get()

        val myTitle = home.findViewById<TextView>(R.id.lent_main_my_posts_title)
        val friendsTitle = home.findViewById<TextView>(R.id.lent_main_friend_posts_title)
        val subscriptionsTitle = home.findViewById<TextView>(R.id.lent_main_title)
        // The expected numbers trace to the setup: 2 is Alice's posts, 1 is her subscription to
        // Bob, and 3 equals all the posts made above, Alice's included.
        idleUntil { myTitle.text == "My posts (2)" && friendsTitle.text == "Friends posts (3)" && subscriptionsTitle.text == "My subscriptions (1)" }
        val mine = home.findViewById<RecyclerView>(R.id.lent_main_my_posts_rv)
        // The first my-posts item found must show the later of Alice's two posts.
        idleUntil { mine.findViewById<TextView>(R.id.item_lent_my_posts_text)?.text == "Alice's second" }
        val subscriptions = home.findViewById<RecyclerView>(R.id.lent_main_subscriptions_rv)
        idleUntil { subscriptions.childCount == 1 }
    }
}
