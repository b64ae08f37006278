/*
 * Covers sharing my position with other people under Robolectric: granting and revoking it from
 * the location settings list or a chat's menu, making a group chat for it from the settings, the
 * service that uploads fixes while a grant runs, and home's prompt to turn on GPS. Every test
 * starts from locationPeople, which signs me in and saves Bob and Carol locally. Grants go through
 * ChatSettingsAccessListActivity opened for a result; choose plays that screen and hands its
 * result back to the caller by hand. Outcomes are read from the settings rows, from POST requests
 * recorded by BackendServer and from LOCATION_RIGHT messages saved in a chat.
 */
package com.syrera.habar.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.chat.ChatSending
import com.syrera.habar.chat.SelectUsersActivity
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.extensions.isToday
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.idleUntil
import com.syrera.habar.location.user_settings.LocationSharingState
import com.syrera.habar.location.user_settings.UserSettingLocationActivity
import com.syrera.habar.location.user_settings.setLocationSharingStatus
import com.syrera.habar.location.user_settings.time.ChatSettingsAccessListActivity
import com.syrera.habar.services.RebootReceiver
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
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocationSharingTest {

    @get:Rule
    val standIns = StandIns()

    /**
     * Read on each use so every test sees the application of its own Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Laying out at a fixed, tall size binds the rows so a view holder exists for position;
     * without it findViewHolderForAdapterPosition returns null and the !! throws.
     */
    private fun RecyclerView.row(position: Int): View {
        measure(0, 0); layout(0, 0, 1000, 3000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The access list as [caller] opened it for a result; picks [state] and hands the answer back. */
    private fun choose(caller: Activity, state: LocationSharingState?) {
        // Checking the started class here makes a wrong screen fail at once rather than in a later
        // step.
        val started = shadowOf(caller).nextStartedActivityForResult
        assertEquals(ChatSettingsAccessListActivity::class.java.name, started.intent.component!!.className)
        val access = Robolectric.buildActivity(ChatSettingsAccessListActivity::class.java, started.intent).setup().get()
        val list = access.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
        // One row per LocationSharingState value in declaration order is expected, which is why a
        // state's ordinal is its row.
        idleUntil { list.adapter!!.itemCount == LocationSharingState.values().size }
        // A null state backs out instead of choosing; either way the access screen must be
        // finishing.
        if (state == null) access.onBackPressed() else list.row(state.ordinal).performClick()
        assertTrue(access.isFinishing)
        // Robolectric does not deliver the result by itself, so the code and intent the access
        // screen set are passed to the caller here.
        shadowOf(caller).receiveResult(started.intent, shadowOf(access).resultCode, shadowOf(access).resultIntent)
    }

    /** Settings → location, as the settings screen opens it: Bob, Carol and the row that makes a chat. */
    private fun settingsScreen(): Pair<UserSettingLocationActivity, RecyclerView> {
        val settings = Robolectric.buildActivity(UserSettingLocationActivity::class.java, Intent(app, UserSettingLocationActivity::class.java)).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
        // Waiting for all three rows lets callers use positions 0 to 2 right away.
        idleUntil { list.adapter!!.itemCount == 3 }
        return settings to list
    }

    /**
     * The space after the path makes the match exact, so "set" or "observe" does not also match
     * longer paths that start the same way.
     */
    private fun geoRequests(what: String) = BackendServer.requests().filter { it.startsWith("POST /api/v1/geoposition/$what ") }

    /**
     * Finds the chat in the local store and keeps only its LOCATION_RIGHT messages; a chat not in
     * the store gives an empty list.
     */
    private fun locationRights(dialogId: String) = ChatHelper.getChatById(dialogId)
            ?.let { chat -> MessageHelper.loadFromDB(chat).filter { it.type == MessageType.LOCATION_RIGHT.code } }.orEmpty()

    @Test
    fun settingsLetAUserSeeMeForTwoHours() {
        val (_, bob, _) = locationPeople()
        val (settings, list) = settingsScreen()
        // The screen starts the service that uploads my position while a grant runs.
        assertEquals(FetchLocationService::class.java.name, shadowOf(settings).nextStartedService.component!!.className)
        // Read again on each call, since row rebinds the list and the text changes after a grant.
        val time = { list.row(0).findViewById<TextView>(R.id.li_user_geo_setting_text_view_time).text.toString() }
        assertEquals("Bob Stone", list.row(0).findViewById<TextView>(R.id.li_user_geo_setting_text_view_name).text.toString())
        assertEquals(settings.getString(R.string.LocRightDenied), time())

        // Past midnight the day is shown too.
        val until = { Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2)).let { SimpleDateFormat(if (it.isToday()) "HH:mm" else "dd-MM-yy HH:mm", Locale.getDefault()).format(it) } }
        // The end time is computed before and after the grant, so a minute boundary crossed in
        // between still matches one of the two texts in the assertion.
        val early = until()
        list.row(0).performClick()
        // The test pairs TWO with the two hours added in until.
        choose(settings, LocationSharingState.TWO)
        idleUntil { time() != settings.getString(R.string.LocRightDenied) }
        assertTrue(time(), time() in setOf(early, until()).map { settings.getString(R.string.UserSettingsLocationAllowBefore, it) })
        // single demands exactly one observe request, and its body must name Bob and allow.
        val observe = geoRequests("observe").single()
        assertTrue(observe, observe.contains("\"qb_user_id\":${bob.id}") && observe.contains("\"allow\":true"))
        // Bob hears of it in our private chat, made for the purpose.
        idleUntil { ChatHelper.getPrivateDialogWithUser(bob.id)?.let { locationRights(it.chatId).size } == 1 }
    }

    @Test
    fun aGroupChatIsAllowedForeverFromTheChat() {
        val (me, bob, _) = locationPeople()
        // The group is created on the chat service directly with me and Bob as occupants, then
        // opened.
        val group = QBRestChatService.createChatDialog(QBChatDialog().apply {
            name = "Walk"; type = QBDialogType.GROUP; setOccupantsIds(listOf(me.id, bob.id))
        }).perform()
        val chat = ChatSending.openChat(group)
        // Nobody in the chat shares a position with me yet, so the menu offers to exchange them.
        val item = { chat.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_location) }
        // invalidateOptionsMenu has the menu prepared again on each poll, so a visibility that
        // depends on data loaded later can show up.
        idleUntil { chat.invalidateOptionsMenu(); item().isVisible }
        assertEquals(chat.getString(R.string.ExchangeLocationTitle), item().title.toString())
        chat.onOptionsItemSelected(item())

        // Chosen from the chat, the grant is a group one, keyed by the chat's dialog id rather
        // than a user id.
        choose(chat, LocationSharingState.FOREVER)
        idleUntil { geoRequests("group_observe").size == 1 }
        val observe = geoRequests("group_observe").single()
        assertTrue(observe, observe.contains("\"qb_chat\":\"${group.dialogId}\"") && observe.contains("\"allow\":true"))
        // The LOCATION_RIGHT message is expected in the group chat itself.
        idleUntil { locationRights(group.dialogId).size == 1 }
    }

    @Test
    fun aChatForSharingIsMadeFromTheSettings() {
        val (_, bob, carol) = locationPeople()
        val (settings, list) = settingsScreen()
        // Row 2 is the create-chat row, after the two users.
        list.row(2).performClick()
        val select = shadowOf(settings).nextStartedActivityForResult
        assertEquals(SelectUsersActivity::class.java.name, select.intent.component!!.className)
        // The people picker answers as it does once a group is named.
        val picked = Intent()
                .putParcelableArrayListExtra("KEY_USERS", arrayListOf(UserHelper.getUserModelById(bob.id)!!, UserHelper.getUserModelById(carol.id)!!))
                .putParcelableArrayListExtra("KEY_CONTACTS", arrayListOf())
                .putExtra("dialog_name", "Hikers")
        // RESULT_OK and these extras are what the settings screen reads to create the group.
        shadowOf(settings).receiveResult(select.intent, Activity.RESULT_OK, picked)

        // The new group is listed after the users, before the create row.
        idleUntil { list.adapter!!.itemCount == 4 }
        assertEquals("Hikers", list.row(2).findViewById<TextView>(R.id.li_user_geo_setting_text_view_name).text.toString())
        // The server is asked whether the chat made for two other people is really a group, not a
        // private dialog.
        assertEquals(QBDialogType.GROUP, ChatHelper.getChats().single { it.name == "Hikers" }.let {
            QBRestChatService.getChatDialogById(it.chatId).perform().type
        })
    }

    @Test
    fun leavingTheAccessListChangesNothingAndNeverRevokes() {
        val (_, bob, _) = locationPeople()
        val (settings, list) = settingsScreen()
        // Backed out: no answer, nothing sent.
        list.row(0).performClick()
        choose(settings, null)
        // Runs pending main-thread work so that any request it sends would already be recorded
        // when the list is checked empty.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), geoRequests("observe"))

        // Forever, then never: the grant is taken back.
        val time = { list.row(0).findViewById<TextView>(R.id.li_user_geo_setting_text_view_time).text.toString() }
        list.row(0).performClick()
        choose(settings, LocationSharingState.FOREVER)
        // UserSettingsLocationAllow is the text of an unlimited grant, unlike the timed text with
        // an end.
        idleUntil { time() == settings.getString(R.string.UserSettingsLocationAllow) }
        list.row(0).performClick()
        choose(settings, LocationSharingState.NEVER)
        idleUntil { time() == settings.getString(R.string.LocRightDenied) }
        // The latest observe request revokes; the grant and the revoke each leave a LOCATION_RIGHT
        // message, hence two in the private chat.
        assertTrue(geoRequests("observe").last().contains("\"allow\":false"))
        idleUntil { ChatHelper.getPrivateDialogWithUser(bob.id)?.let { locationRights(it.chatId).size } == 2 }
    }

    @Test
    fun myPositionIsUploadedWhileAGrantRuns() {
        val (_, bob, _) = locationPeople()
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // fix reports a GPS location with the given latitude and a fixed longitude and accuracy
        // through the shadow LocationManager.
        val fix = { lat: Double -> locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 37.61; accuracy = 5f }) }
        // The grant is set without any screen; toSingleDefault turns the Completable into a Single
        // that await can block on.
        setLocationSharingStatus(bob.id, LocationSharingState.ONE).toSingleDefault(true).await()

        // After a reboot the service comes back and sends each fix.
        RebootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedService
        assertEquals(FetchLocationService::class.java.name, started.component!!.className)
        // Robolectric only records the startService call, so the service is created and started by
        // hand.
        val service = Robolectric.buildService(FetchLocationService::class.java, started).create().startCommand(0, 1)
        fix(55.75)
        idleUntil { geoRequests("set").size == 1 }
        // The body must carry the fix's coordinates in this exact order and form.
        assertTrue(geoRequests("set").single().contains("\"lat\":55.75,\"long\":37.61"))

        // Ended by the system while sharing: its broadcast has RestartServiceReceiver start it again.
        service.destroy()
        // Idling the main looper delivers the broadcast sent on destroy so the receiver can start
        // the service again.
        shadowOf(Looper.getMainLooper()).idle()
        val restarted = shadowOf(app).nextStartedService
        assertEquals(FetchLocationService::class.java.name, restarted.component!!.className)
        val again = Robolectric.buildService(FetchLocationService::class.java, restarted).create().startCommand(0, 1)

        // The grant taken back, fixes stay on the device.
        setLocationSharingStatus(bob.id, LocationSharingState.NEVER).toSingleDefault(true).await()
        shadowOf(Looper.getMainLooper()).idle()
        fix(55.76)
        shadowOf(Looper.getMainLooper()).idle()
        // Still the one request from before: with the grant revoked, the new fix is not uploaded.
        assertEquals(1, geoRequests("set").size)
        again.destroy()
        // Only the first destroy, made while a grant ran, sent the restart broadcast; with the
        // grant gone the second sends none, so the count stays at one.
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.component?.className == RestartServiceReceiver::class.java.name })
    }

    @Test
    fun homeAsksToSwitchGpsOn() {
        locationPeople()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        // The prompt is expected within half a second of main-looper time after home starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val prompt = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(home.getString(R.string.EnableGpsMsg), prompt.contentView!!.text.toString())
        // The positive button must open the system location settings.
        prompt.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).nextStartedActivity.action)
    }
}
