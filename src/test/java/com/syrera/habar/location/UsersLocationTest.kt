/*
 * Sets up the people the location tests share and checks the map of users who share their position
 * with me: which markers appear, their colours and snippets, how they move on a later poll, how a
 * cluster lists its members and how the filter screen hides or recolours a user. BackendServer is
 * told who allows whom and where each user is; the map reads this when it opens and on each later
 * poll, which the tests reach by advancing the main looper five seconds. Markers are read from the
 * cluster manager and keyed by their title.
 */
package com.syrera.habar.location

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs
import com.quickblox.users.model.QBUser
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.contacts.account
import com.syrera.habar.database.UserHelper
import com.syrera.habar.idleUntil
import com.syrera.habar.location.user.UserClusterItem
import com.syrera.habar.location.user.UsersLocationActivity
import com.syrera.habar.location.user_filter.UserFilterActivity
import com.syrera.habar.location.user_settings.getColorForMap
import com.syrera.habar.location.user_settings.mapPref
import com.syrera.habar.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Me, signed in to QuickBlox and the backend with location granted; Bob and Carol, known to my store. */
fun locationPeople(): Triple<QBUser, QBUser, QBUser> {
    val me = account("me", "+15550001", "Me Myself", me = true)
    // Each key-value pair the backend sign-in returns is written to Prefs as a string.
    BackendServer.signIn("+15550001", me.id).forEach { (k, v) -> Prefs.putString(k, v) }
    val bob = account("bob", "+15550002", "Bob Stone")
    val carol = account("carol", "+15550003", "Carol Reed")
    // Bob and Carol are saved to the local user store, whose entries the screens read for names
    // and colours.
    UserHelper.save(bob).await()
    UserHelper.save(carol).await()
    // The map's filters and grants live in one store for the app's lifetime; each test starts with it empty.
    mapPref.edit().clear().commit()
    // Both location permissions are granted up front so no screen or service has to ask.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    return Triple(me, bob, carol)
}

@RunWith(RobolectricTestRunner::class)
class UsersLocationTest {

    @get:Rule
    val standIns = StandIns()

    /** The map as Home's "geo" menu item opens it. */
    private fun openMap(): UsersLocationActivity {
        val app = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(UsersLocationActivity::class.java, Intent(app, UsersLocationActivity::class.java)).setup().get()
    }

    /** The users' markers on the map, by name. */
    private fun UsersLocationActivity.markers() = clusterManager!!.markerCollection.markers
            .map { it.tag as UserClusterItem }.associateBy { it.title }

    /**
     * Runs everything due within five seconds on the main looper, which takes the map through one
     * scheduled poll.
     */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun showsWhoSharesWithMeGreysOldPositionsAndFollowsMoves() {
        val (me, bob, carol) = locationPeople()
        // The sharer comes first and the viewer second: Bob lets me observe him.
        BackendServer.allowObserve(bob.id, me.id)
        BackendServer.setPosition(bob.id, 55.75, 37.61)
        // Carol is far enough away not to be clustered with Bob.
        BackendServer.allowObserve(carol.id, me.id)
        // The extra 45 is read back below as the minutes since Carol was last heard of.
        BackendServer.setPosition(carol.id, 40.71, -74.01, 45)
        // Dan has a position but shares it with nobody.
        val dan = account("dan", "+15550004", "Dan Bell")
        UserHelper.save(dan).await()
        BackendServer.setPosition(dan.id, 48.85, 2.35)

        val map = openMap()
        // Waiting for this exact key set shows that Dan is absent as well as that both others
        // arrived.
        idleUntil { map.markers().keys == setOf("Bob Stone", "Carol Reed") }
        val markers = map.markers()
        // A fresh position keeps the user's own map colour.
        assertEquals(UserHelper.getUserModelById(bob.id)!!.getColorForMap(), markers["Bob Stone"]!!.viewModel.color)
        assertEquals(map.getString(R.string.WasHearOnlyText), markers["Bob Stone"]!!.snippet)
        // Carol was last heard of 45 minutes ago: grey.
        assertEquals(Color.parseColor("#929292"), markers["Carol Reed"]!!.viewModel.color)
        assertEquals(map.getString(R.string.WasHearAgoText, "45"), markers["Carol Reed"]!!.snippet)

        // Bob walks on; the next poll, five seconds later, moves his marker.
        BackendServer.setPosition(bob.id, 55.80, 37.70)
        poll()
        // After the poll the marker must sit exactly on Bob's new point.
        idleUntil { map.markers()["Bob Stone"]?.position == LatLng(55.80, 37.70) }
    }

    @Test
    fun aClusterOfUsersListsThemWhenTapped() {
        val (me, bob, carol) = locationPeople()
        // Both are placed at the same point, so the map groups them under one cluster marker.
        for (user in listOf(bob, carol)) {
            BackendServer.allowObserve(user.id, me.id)
            BackendServer.setPosition(user.id, 55.75, 37.61)
        }
        val map = openMap()
        val clusters = { map.clusterManager!!.clusterMarkerCollection.markers }
        idleUntil { clusters().size == 1 }
        // The map hands a tap on a marker to the cluster manager.
        map.clusterManager!!.onMarkerClick(clusters().single())

        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.activity_location_container_recycler).visibility)
        // The list is laid out by hand so its rows get view holders.
        val list = map.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        // Three rows: the place header first, then one row per user.
        assertEquals(3, list.adapter!!.itemCount)
        val text = { row: Int, id: Int -> list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(id).text.toString() }
        // The geocoder knows no address here.
        assertEquals(map.getString(R.string.CannotDetectPlace), text(0, R.id.li_user_geo_cluster_text_view_name))
        // Compared as a set, so the order of the users in the list does not matter.
        assertEquals(setOf("Bob Stone", "Carol Reed"), setOf(text(1, R.id.li_user_geo_text_view_name), text(2, R.id.li_user_geo_text_view_name)))
    }

    @Test
    fun theFilterHidesOneUserAndRepaintsAnother() {
        val (me, bob, carol) = locationPeople()
        BackendServer.allowObserve(bob.id, me.id)
        BackendServer.setPosition(bob.id, 55.75, 37.61)
        BackendServer.allowObserve(carol.id, me.id)
        BackendServer.setPosition(carol.id, 40.71, -74.01)
        val map = openMap()
        idleUntil { map.markers().size == 2 }

        map.findViewById<View>(R.id.activity_user_location_button_filter).performClick()
        // The filter screen is built from the intent the map started.
        val filter = Robolectric.buildActivity(UserFilterActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()
        val list = filter.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
        // Lays the list out again and finds the row by name, since the order of users is not
        // assumed.
        val row = { name: String ->
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
                    .single { it.findViewById<TextView>(R.id.li_user_geo_filter_text_view_name).text == name }
        }
        idleUntil { list.adapter!!.itemCount == 2 }
        val bobSwitch = row("Bob Stone").findViewById<CompoundButton>(R.id.li_user_geo_filter_switch)
        // Users start shown; after the click, the row is looked up again to read its new state.
        assertEquals(true, bobSwitch.isChecked)
        bobSwitch.performClick()
        assertEquals(false, row("Bob Stone").findViewById<CompoundButton>(R.id.li_user_geo_filter_switch).isChecked)

        row("Carol Reed").findViewById<View>(R.id.li_user_geo_filter_container_color_picker).performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // The sixth swatch is blue.
        (shadowOf(picker).view as ViewGroup).getChildAt(5).performClick()
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling applies the chosen colour before the row is read again.
        shadowOf(Looper.getMainLooper()).idle()
        val blue = 0xFF2196F3.toInt()
        assertEquals(blue, (row("Carol Reed").findViewById<View>(R.id.li_user_geo_filter_image_color).background as ColorDrawable).color)

        // Back on the map, the next poll shows Carol alone, in blue.
        filter.finish()
        poll()
        // Only Carol is left, so the map applied Bob's hidden switch on this poll.
        idleUntil { map.markers().keys == setOf("Carol Reed") }
        assertEquals(blue, map.markers()["Carol Reed"]!!.viewModel.color)
    }
}
