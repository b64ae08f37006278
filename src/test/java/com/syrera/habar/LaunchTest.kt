/*
 * Robolectric tests that start the app from its package's launch intent and check what follows.
 * They cover the splash screen's three-page pager and register button, the register button with
 * and without a network, and the route to HomeActivity when a user is already stored. Each test
 * starts through launch, which also checks that the launcher target is SplashActivity, and waits
 * on the main looper with idleUntil. The StandIns rule resets shared state before and after every
 * test.
 */
package com.syrera.habar

import android.app.Activity
import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.syrera.habar.register.RegisterActivity
import org.junit.Assert.assertNull
import android.widget.Button
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.lent.main.view.LentMainActivity
import com.syrera.habar.splash.SplashActivity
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

/** The app as its launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * JUnit looks for rules on public fields or methods, and a Kotlin property's field is private,
     * so the annotation goes on the getter.
     */
    @get:Rule
    val standIns = StandIns()

    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        // setup() runs create, start, postCreate, resume and visible, so the splash views are laid
        // out by the time this returns.
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    @Test
    fun theLauncherShowsTheThreeTourPagesAndRegister() {
        val splash = launch()
        val pager = splash.findViewById<ViewPager>(R.id.hta_pager_info)
        assertEquals(3, pager.adapter!!.count)
        for (page in 0 until 3) {
            pager.currentItem = page
            // Each page is awaited on the main looper before the next page is selected.
            idleUntil { pager.currentItem == page }
        }
        val register = splash.findViewById<Button>(R.id.hta_btn_register)
        assertEquals(View.VISIBLE, register.visibility)
        assertTrue(register.text.isNotEmpty())
    }

    @Test
    fun registerOpensRegistrationOnlyWhileANetworkIsUp() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // With no active network info, the register click sees no network. The original value is
        // kept in network so it can be restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = launch()
        splash.findViewById<Button>(R.id.hta_btn_register).performClick()
        // The snackbar is added through the main looper, so its text view exists only after
        // idling. A null nextStartedActivity shows that no screen was opened.
        idleUntil { splash.findViewById<TextView>(R.id.snackbar_text) != null }
        assertEquals(splash.getString(R.string.NetNotReachableError), splash.findViewById<TextView>(R.id.snackbar_text).text.toString())
        assertNull(shadowOf(splash).nextStartedActivity)

        // Once the network is restored, the same click starts RegisterActivity at once and
        // finishes the splash, with no idling needed.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        splash.findViewById<Button>(R.id.hta_btn_register).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aStoredUserGoesOnToHomeWhoseFiveTabsOpen() {
        // A user saved in SharedPrefsHelper makes the launch go on to HomeActivity instead of the
        // tour, as the assertions below check.
        val user = QBUsers.signUpSignInTask(QBUser("alice", "secret12").apply { fullName = "Alice" }).perform()
        SharedPrefsHelper.getInstance().saveQbUser(user.apply { password = "secret12" })

        val next = shadowOf(launch()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // Intent(next) copies the started intent, so HomeActivity gets the same extras the splash
        // passed.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(next)).setup().get()
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        val tabs = home.findViewById<TabLayout>(R.id.slidingTabs)
        assertEquals(5, tabs.tabCount)
        for (tab in 0 until 5) {
            tabs.getTabAt(tab)!!.select()
            // Selecting this tab starts LentMainActivity instead of moving the pager, so it has no
            // page to check.
            if (tab == HomeActivity.TAB_LENT) {
                // The feed's tab opens the feed's own screen.
                assertEquals(LentMainActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
                continue
            }
            idleUntil { pager.currentItem == tab }
            // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<item id>". Looking
            // a page up by its tab index therefore relies on item ids being the positions.
            val page = home.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$tab")
            assertTrue("tab $tab shows its page", page!!.isAdded && page.view != null)
        }
    }
}
