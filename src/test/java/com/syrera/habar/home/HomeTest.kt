/*
 * Launches HomeActivity under Robolectric for a user given to ChatPeople and checks what each tab
 * changes: where the floating button and toolbar items lead, the chats tab's unread counter, the
 * payment page, and the tab count after the religion switch in SettingsActivity. home() sets the
 * user before setup() runs the lifecycle, and select() moves both the TabLayout and the ViewPager.
 * opened() takes the next intent off the shadow's queue, so every click read through it must start
 * exactly one activity.
 */
package com.syrera.habar.home

import android.Manifest
import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.quickblox.users.model.QBUser
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.utils.ReligionUtils
import java.time.Duration
import android.webkit.WebView
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.chat.ChatPeople
import com.syrera.habar.chat.SelectUsersActivity
import com.syrera.habar.contacts.ContactsActivity
import com.syrera.habar.contacts.ContactsCallActivity
import com.syrera.habar.idleUntil
import com.syrera.habar.location.user.UsersLocationActivity
import com.syrera.habar.search.SearchActivity
import com.syrera.habar.settings.SettingsActivity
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

/** HomeActivity as the launcher opens it for a stored user. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * JUnit reads rules only from public fields or methods; the get: target puts the annotation on
     * the property's getter so StandIns wraps each test.
     */
    @get:Rule
    val standIns = StandIns()

    /**
     * ChatPeople.me comes before buildActivity because setup() runs create through resume in one
     * call, so the user must be in place before onCreate.
     */
    private fun home(me: QBUser = ChatPeople.signUp("alice", "Alice")): HomeActivity {
        ChatPeople.me(me)
        val app = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
    }

    /**
     * The pager's currentItem must also match, since later button and menu checks depend on the
     * page shown; getTabAt gives null past the last tab and !! then throws.
     */
    private fun HomeActivity.select(tab: Int) {
        findViewById<TabLayout>(R.id.slidingTabs).getTabAt(tab)!!.select()
        idleUntil { findViewById<ViewPager>(R.id.viewPager).currentItem == tab }
    }

    /**
     * nextStartedActivity removes the intent it returns, so each click is read once; component!!
     * throws for an intent without a component, which is why the insert intent below is checked by
     * its action.
     */
    private fun HomeActivity.opened() = shadowOf(this).nextStartedActivity.component!!.className

    @Test
    fun theFabAndEveryMenuEntryOpenTheirScreens() {
        val home = home()
        val fab = findFab(home)
        val menu = home.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        assertEquals(ContactsActivity::class.java.name, home.opened())

        // On the calls tab the same button opens ContactsCallActivity, so its target follows the
        // current page.
        home.select(HomeActivity.TAB_CALLS)
        fab.performClick()
        assertEquals(ContactsCallActivity::class.java.name, home.opened())
        assertTrue(menu.findItem(R.id.menu_base_new_contact).isVisible)
        // The permission is granted before the menu call, and the assertion after it expects the
        // insert intent to have been started directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        home.onOptionsItemSelected(menu.findItem(R.id.menu_base_new_contact))
        assertEquals(Intent.ACTION_INSERT, shadowOf(home).nextStartedActivity.action)

        home.select(HomeActivity.TAB_PAYMENT)
        // The payment tab takes the button out of layout with GONE, not INVISIBLE, and hides the
        // new-contact item the calls tab showed.
        assertEquals(View.GONE, fab.visibility)
        assertFalse(menu.findItem(R.id.menu_base_new_contact).isVisible)

        // These items stay in the menu on the payment tab; a call that started nothing would leave
        // nextStartedActivity null, and opened() would throw.
        mapOf(R.id.menu_base_search to ContactsActivity::class.java,
                R.id.menu_base_newgroup to SelectUsersActivity::class.java,
                R.id.menu_base_settings to SettingsActivity::class.java,
                R.id.menu_base_search_text to SearchActivity::class.java,
                R.id.menu_base_geo to UsersLocationActivity::class.java).forEach { (item, screen) ->
            home.onOptionsItemSelected(menu.findItem(item))
            assertEquals(screen.name, home.opened())
        }
        assertEquals("v1.1.5(212)", menu.findItem(R.id.menu_base_version).title)
    }

    private fun findFab(home: HomeActivity) = home.findViewById<View>(R.id.fabHome)

    @Test
    fun theChatsTabCountsTheMessagesThatCameWhileAnotherTabWasOpen() {
        val two = ChatPeople.two()
        val home = home(two.alice)
        val badge = home.findViewById<TabLayout>(R.id.slidingTabs).getTabAt(HomeActivity.TAB_CHATS)!!.customView!!
                .findViewById<TextView>(R.id.badge_counter)
        // Both messages are sent after the dialog is in ChatHelper and after leaving the chats
        // tab, so both arrive while another tab is open and the counter should reach "2".
        idleUntil { ChatHelper.hasDialogWithId(two.dialog.dialogId) }
        home.select(HomeActivity.TAB_CALLS)
        ChatPeople.say(two.bobChat, two.dialog, "Hi")
        ChatPeople.say(two.bobChat, two.dialog, "Are you there?")
        idleUntil { badge.text.toString() == "2" }
        assertEquals(View.VISIBLE, badge.visibility)
        home.select(HomeActivity.TAB_CHATS)
        // Back on chats the counter is hidden with INVISIBLE, which keeps its space.
        assertEquals(View.INVISIBLE, badge.visibility)
    }

    @Test
    fun thePaymentTabLoadsTheTransferPage() {
        val home = home()
        home.select(HomeActivity.TAB_PAYMENT)
        val web = home.findViewById<WebView>(R.id.fragment_payment_webview_wv)
        assertEquals("https://pay.best2pay.net/webapi/P2PTransfer?sector=681", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
    }

    @Test
    fun theReligionSwitchInSettingsHidesAndShowsTheNamazTab() {
        // Built here rather than through home() so the controller can drive pause, stop, restart
        // and resume below.
        ChatPeople.me(ChatPeople.signUp("alice", "Alice"))
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        val home = controller.get()
        val tabs = home.findViewById<TabLayout>(R.id.slidingTabs)
        assertEquals(5, tabs.tabCount)
        home.onOptionsItemSelected(home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_base_settings))
        // The settings screen is built from the intent HomeActivity actually started, so it gets
        // whatever extras the menu item put in.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val muslim = settings.findViewById<View>(R.id.settingsMuslimContainer)
        assertEquals(View.VISIBLE, muslim.visibility)

        // Religion starts on, so the first click turns it off and the rebuilt home should have 4
        // tabs; the second click turns it back on, for 5.
        for ((on, count) in listOf(false to 4, true to 5)) {
            // Home is stopped as it would be behind settings; the tab count is read only after
            // restart and resume.
            controller.pause().stop()
            settings.findViewById<View>(R.id.settingsMuslimFunc).performClick()
            // Half a second of main-looper time lets delayed work from the click run before
            // ReligionUtils is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertEquals(on, ReligionUtils.isReligionOn())
            assertEquals(if (on) View.VISIBLE else View.GONE, muslim.visibility)
            controller.restart().resume()
            assertEquals(count, tabs.tabCount)
            assertEquals(HomeActivity.TAB_CHATS, home.findViewById<ViewPager>(R.id.viewPager).currentItem)
        }
    }
}
