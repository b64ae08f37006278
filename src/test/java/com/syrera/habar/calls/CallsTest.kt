/*
 * Robolectric tests of audio and video calls between the device user and other users, whose
 * QBRTCClient listeners, wrapped in Phone, record what reaches them. people signs up and logs in
 * the three users. runCall then runs the BackgroundService start the app asked for, binds to it,
 * and opens the VideoCallActivity that the start launches. callBob and pastCall chain these steps
 * into an answered call or a finished one. Each built controller is kept in services or screens,
 * so endCalls can tear it down and clear the call singletons before the next test.
 */
package com.syrera.habar.calls

import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowMediaPlayer
import android.net.Uri
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.QBServer
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.quickblox.videochat.webrtc.QBRTCClient
import com.quickblox.videochat.webrtc.QBRTCSession
import com.quickblox.videochat.webrtc.QBRTCTypes.QBConferenceType
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacksImpl
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.chat.ChatPeople
import com.syrera.habar.chat.ChatSending
import com.syrera.habar.chat.fcm.FcmPushListenerService
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.idleUntil
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.services.CallService
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.constant.GcmConsts
import com.syrera.habar.utils.qb.WebRtcSessionManager
import com.syrera.habar.videocall.VideoCallActivity
import android.support.v4.view.ViewPager
import android.support.v7.view.menu.ActionMenuItemView
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.calls.activity.CallUserProfileActivity
import com.syrera.habar.calls.fragment.CallListFragment
import com.syrera.habar.contacts.ContactsCallActivity
import com.syrera.habar.contacts.DeviceContacts
import com.syrera.habar.database.ContactHelper
import android.provider.ContactsContract
import android.Manifest
import org.robolectric.shadows.ShadowDialog
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** Audio and video calls on the calls stand-in: placed, received, controlled, and returned to. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {

    @get:Rule
    val standIns = StandIns()

    /**
     * A getter, so each read fetches the current test's application instead of holding one across
     * tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by people; reading alice, bob or carol before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var alice: QBUser
    private lateinit var bob: QBUser
    private lateinit var carol: QBUser
    /**
     * Each service and activity controller a test builds is recorded here for endCalls. Code that
     * destroys a service itself removes it first, so it is not destroyed twice.
     */
    private val services = mutableListOf<ServiceController<*>>()
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun freshInstall() {
        // The dialog cache and the app's preferences outlive a test: start as a fresh install does.
        ChatHelper.getQbChatDialogs().clear()
        // Saved as true before every test, so each test starts from the same first-launch state
        // for calls.
        SharedPrefsHelper.getInstance().save("sp_is_first_time_launch_calls", true)
    }

    @After
    fun endCalls() {
        // The call's singletons and subscribers outlive a test: the screens and services go, the call ends.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        services.forEach { runCatching { it.destroy() } }
        // WebRtcSessionManager's session and CallsManager are shared by all tests. Clearing them
        // keeps a call left by one test from reaching the next.
        WebRtcSessionManager.currentSession = null
        CallsManager.getInstance().callWasEnded()
    }

    /** The other side's phone: its call client, ready for calls, and what it hears. */
    private class Phone(val client: QBRTCClient) : QBRTCClientSessionCallbacksImpl() {
        /**
         * These lists record in order each offered session and each user id that accepted,
         * rejected or hung up. Tests poll them with idleUntil.
         */
        val offered = mutableListOf<QBRTCSession>()
        val accepted = mutableListOf<Int>()
        val rejected = mutableListOf<Int>()
        val hungUp = mutableListOf<Int>()
        override fun onReceiveNewSession(session: QBRTCSession) { offered += session }
        override fun onCallAcceptByUser(session: QBRTCSession, userId: Int, userInfo: Map<String, String>?) { accepted += userId }
        override fun onCallRejectByUser(session: QBRTCSession, userId: Int, userInfo: Map<String, String>?) { rejected += userId }
        override fun onReceiveHangUpFromUser(session: QBRTCSession, userId: Int, userInfo: Map<String, String>?) { hungUp += userId }
    }

    /** Alice is this device's user (with her chat logged in when [online]); Bob and Carol use the app, online with their phones. */
    private fun people(online: Boolean = true): Pair<Phone, Phone> {
        // Address books hold phones of digits.
        val users = listOf("Alice", "Bob", "Carol").mapIndexed { i, name ->
            ChatPeople.signUp(name.toLowerCase(), name).also { QBServer.users[it.id]!!.phone = "+1555000$i"; it.phone = "+1555000$i" }
        }
        // The users get indexes 0, 1 and 2, so alice's phone is "+15550000" and bob's is
        // "+15550001". Each number is set on both QBServer.users and the returned user.
        alice = users[0]; bob = users[1]; carol = users[2]
        // For bob and then carol: log in, and create a client with the Phone as its session
        // listener, ready to take and place calls.
        val phones = listOf(bob, carol).map { user ->
            ChatPeople.logIn(user)
            Phone(QBRTCClient.getInstance(app)).also { it.client.addSessionCallbacksListener(it); it.client.prepareToProcessCalls() }
        }
        SharedPrefsHelper.getInstance().saveUserPhone(alice.phone)
        // Alice allows the camera and the microphone when a call asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Online uses ChatPeople.me. Offline only signs in over REST and stores the user, leaving
        // the chat logged out until a push or the home screen logs it in through CallService.
        if (online) ChatPeople.me(alice) else {
            QBUsers.signIn(QBUser(alice.login, alice.password)).perform()
            SharedPrefsHelper.getInstance().saveQbUser(alice)
        }
        // Each save is awaited on the main looper, so the local user store holds bob and carol
        // before any screen looks them up.
        UserHelper.save(bob).await()
        UserHelper.save(carol).await()
        // The pair is bob's phone first, then carol's, and tests destructure it in that order.
        return phones[0] to phones[1]
    }

    private fun openChat(dialog: QBChatDialog): ChatActivity = ChatSending.openChat(dialog)

    /** The call service start that the app asked for last (other services may have started before it). */
    private fun startedCall(): Intent =
            generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == BackgroundService::class.java.name }

    /** Runs the call service the app started, then the call screen it opens, bound to it. */
    private fun runCall(start: Intent): Pair<BackgroundService, VideoCallActivity> {
        // startCommand(0, 1) passes flags 0 and start id 1.
        assertEquals(BackgroundService::class.java.name, start.component!!.className)
        val controller = Robolectric.buildService(BackgroundService::class.java, start).create().startCommand(0, 1)
        services += controller
        // Any later bindService to this component receives this binder, so the call screen binds
        // to the service instance running here.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BackgroundService::class.java), controller.get().onBind(start))
        // Running the service start is what opens the call screen, so the next started activity
        // must be VideoCallActivity.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(VideoCallActivity::class.java.name, open.component!!.className)
        val screen = Robolectric.buildActivity(VideoCallActivity::class.java, open).setup()
        screens += screen
        // The screen's fragments are added through the looper. Waiting for the first one makes the
        // screen's views readable by the caller.
        idleUntil { screen.get().supportFragmentManager.fragments.isNotEmpty() }
        return controller.get() to screen.get()
    }

    /**
     * Tests read a null here as the call notification having been removed.
     */
    private fun notification() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(2)

    /**
     * Reads the dialog's messages from the REST chat service at each call, so polling sees
     * messages as they arrive.
     */
    private fun history(dialog: QBChatDialog) = QBRestChatService.getDialogMessages(dialog, QBRequestGetBuilder()).perform()

    /** Alice calls Bob from their chat, and Bob answers. */
    private fun callBob(bobPhone: Phone, video: Boolean): Triple<QBChatDialog, BackgroundService, VideoCallActivity> {
        val dialog = ChatPeople.dialog(alice, bob)
        val chat = openChat(dialog)
        // The menu item chooses the call type. startedCall then picks the latest BackgroundService
        // start.
        shadowOf(chat).clickMenuItem(if (video) R.id.menu_chat_video_call else R.id.menu_chat_audio_call)
        val (service, screen) = runCall(startedCall())
        // offered stays empty until onReceiveNewSession runs, so the test waits before accepting.
        idleUntil { bobPhone.offered.size == 1 }
        bobPhone.offered[0].acceptCall(HashMap())
        // Returns only after the service reports the connection, so the caller gets a live call.
        idleUntil { service.connectionEstablished }
        return Triple(dialog, service, screen)
    }

    @Test
    fun aCallFromAChatShowsTheCallScreenAndLeavesACallMessage() {
        val (bobPhone, _) = people()
        val dialog = ChatPeople.dialog(alice, bob)
        val chat = openChat(dialog)
        shadowOf(chat).clickMenuItem(R.id.menu_chat_audio_call)
        val (service, screen) = runCall(startedCall())
        assertEquals("Bob", screen.findViewById<TextView>(R.id.textCallerName).text.toString())
        assertEquals("Habar call", shadowOf(notification()).contentTitle)
        // Bob's phone rings with an audio call, and the push for a sleeping phone went out.
        idleUntil { bobPhone.offered.size == 1 }
        assertEquals(QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, bobPhone.offered[0].conferenceType)
        // single() also checks that exactly one push event went out, addressed only to bob.
        assertEquals(listOf(bob.id), QBServer.pushEvents.single().userIds.toList())

        bobPhone.offered[0].acceptCall(HashMap())
        idleUntil { screen.findViewById<View>(R.id.timer_chronometer).visibility == View.VISIBLE }
        bobPhone.offered[0].hangUp(HashMap())
        idleUntil { screen.isFinishing }
        // The service is destroyed here and removed from services, so endCalls won't destroy it
        // again.
        services.removeAt(0).destroy()
        idleUntil { history(dialog).isNotEmpty() }
        // The only history message carries the call as JSON under KEY_MESSAGE_SYSTEM_INFO. Its
        // answer_ids holds just bob's id.
        val call = JsonParser().parse(history(dialog).single().getProperty("KEY_MESSAGE_SYSTEM_INFO") as String).asJsonObject
        assertEquals(bob.id, call["answer_ids"].asJsonArray.single().asInt)
        assertNull(notification())
    }

    @Test
    fun aCallPushStartsTheCallServiceTheCallIsAnsweredAndASecondIsRejected() {
        // Offline, so the chat is logged in only by the push path below.
        val (bobPhone, carolPhone) = people(online = false)
        // The call sound picked in the notification settings rings the incoming call.
        val bell = Uri.parse("file:///system/media/audio/ringtones/Bell.ogg")
        SharedPrefsHelper.getInstance().save("ringtone_call", bell.toString())
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer gets a 1000 ms duration with no preparation delay. Each one created is
        // recorded, so the ringing player can be found by its data source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // The app is in the background; the push of Bob's call logs its chat in, ready for calls.
        val push = Bundle().apply {
            putString("message", "Bob")
            // The type key is the enum's simple class name and its value is CALL's ordinal as
            // text. Reordering GCM_TYPE therefore changes what this push carries.
            putString(GcmConsts.GCM_TYPE::class.java.simpleName, GcmConsts.GCM_TYPE.CALL.ordinal.toString())
        }
        Robolectric.buildService(FcmPushListenerService::class.java).create().get().onMessageReceived(RemoteMessage(push))
        // The push may start several services. The last CallService start is run, and the
        // assertion below requires the chat to be logged in afterwards.
        val login = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == CallService::class.java.name }
        Robolectric.buildService(CallService::class.java, login).create().startCommand(0, 1)
        assertTrue(QBChatService.getInstance().isLoggedIn)

        // The incoming session is awaited through WebRtcSessionManager before the app's call start
        // is run.
        bobPhone.client.createNewSessionWithOpponents(listOf(alice.id), QBConferenceType.QB_CONFERENCE_TYPE_VIDEO)
        idleUntil { WebRtcSessionManager.currentSession != null }
        val (_, screen) = runCall(startedCall())
        assertEquals("Bob", screen.findViewById<TextView>(R.id.text_caller_name).text.toString())
        assertEquals("Video call", screen.findViewById<TextView>(R.id.call_type).text.toString())
        // The player started for the ringing call must have the ringtone saved under ringtone_call
        // as its source.
        assertTrue(players.any { it.dataSource == DataSource.toDataSource(app, bell) && it.state == ShadowMediaPlayer.State.STARTED })
        // The answer buttons ignore taps for two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        screen.findViewById<View>(R.id.button_accept_call).performClick()
        idleUntil { bobPhone.accepted == listOf(alice.id) }

        // Carol calls while Alice talks to Bob: her call is turned down.
        carolPhone.client.createNewSessionWithOpponents(listOf(alice.id), QBConferenceType.QB_CONFERENCE_TYPE_AUDIO)
        // The second session, from carol, is rejected while bob's call goes on with no hang-up.
        idleUntil { carolPhone.rejected == listOf(alice.id) }
        assertTrue(bobPhone.hungUp.isEmpty())
    }

    @Test
    fun aCallWhileSignedInIsRejected() {
        val (bobPhone, _) = people(online = false)
        // Signing in on the home screen logs the chat in through the call service, ready for calls.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        // Building the home screen is what starts CallService here; the last such start is run to
        // log the chat in.
        val login = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == CallService::class.java.name }
        Robolectric.buildService(CallService::class.java, login).create().startCommand(0, 1)
        bobPhone.client.createNewSessionWithOpponents(listOf(alice.id), QBConferenceType.QB_CONFERENCE_TYPE_AUDIO)
        idleUntil { WebRtcSessionManager.currentSession != null }
        val (_, screen) = runCall(startedCall())
        assertEquals("Audio call", screen.findViewById<TextView>(R.id.call_type).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        screen.findViewById<View>(R.id.button_reject_call).performClick()
        // The reject reaches bob's phone before the screen finishes.
        idleUntil { bobPhone.rejected == listOf(alice.id) }
        idleUntil { screen.isFinishing }
    }

    @Test
    fun inCallControlsMuteSwitchTheSpeakerAndHangUp() {
        val (bobPhone, _) = people()
        // callBob returns once bob has accepted and the service is connected, so the controls
        // below are active.
        val (_, service, screen) = callBob(bobPhone, video = false)
        // The first tap mutes, the second unmutes.
        val mic = screen.findViewById<ToggleButton>(R.id.toggle_mic)
        mic.performClick()
        // Label and audio state are compared in one pair: after the first tap the label is Unmute
        // and audio is off.
        assertEquals("Unmute" to false, mic.text.toString() to service.currentSession!!.mediaStreamManager.isAudioEnabled)
        mic.performClick()
        assertEquals("Mute" to true, mic.text.toString() to service.currentSession!!.mediaStreamManager.isAudioEnabled)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The controls work once the call is connected; an audio call starts on the earpiece.
        assertTrue(screen.findViewById<View>(R.id.toggle_mic).isEnabled)
        // The speakerphone flag is read back from the AudioManager after each toggle.
        assertFalse(audio.isSpeakerphoneOn)
        screen.findViewById<View>(R.id.toggle_speaker).performClick()
        assertTrue(audio.isSpeakerphoneOn)
        screen.findViewById<View>(R.id.toggle_speaker).performClick()
        assertFalse(audio.isSpeakerphoneOn)

        screen.findViewById<View>(R.id.button_hangup_call).performClick()
        // Hanging up from the screen reaches bob's phone as alice's id, and then the screen
        // finishes.
        idleUntil { bobPhone.hungUp == listOf(alice.id) }
        idleUntil { screen.isFinishing }
        assertNull(notification())
    }

    @Test
    fun theHomeBarReturnsToAnOngoingCall() {
        val (bobPhone, _) = people()
        val (dialog, service, _) = callBob(bobPhone, video = true)
        // Home is opened while the call is still live, and its return bar must be visible.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        val bar = home.findViewById<View>(R.id.rl_return_to_call)
        assertEquals(View.VISIBLE, bar.visibility)
        bar.performClick()
        // The bar's service start is found by its dialog id extra, taking the first match.
        val back = generateSequence { shadowOf(app).nextStartedService }.first { it.getStringExtra("KEY_DIALOG_ID") == dialog.dialogId }
        // The running service takes the call intent again and brings its screen back, still in the call.
        service.onStartCommand(back, 0, 2)
        val open = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(VideoCallActivity::class.java, open).setup()
        screens += screen
        idleUntil { screen.get().supportFragmentManager.fragments.isNotEmpty() }
        // Bob's phone got no hang-up, so reopening the screen did not end the call.
        assertTrue(bobPhone.hungUp.isEmpty())
        assertEquals(View.VISIBLE, screen.get().findViewById<View>(R.id.button_hangup_call).visibility)
    }

    /** Alice called Bob, who answered and hung up: the call message is in their chat. */
    private fun pastCall(bobPhone: Phone): QBChatDialog {
        val (dialog, _, screen) = callBob(bobPhone, video = false)
        bobPhone.offered[0].hangUp(HashMap())
        idleUntil { screen.isFinishing }
        // Destroyed here and dropped from services, as in the first test.
        services.removeAt(0).destroy()
        idleUntil { history(dialog).isNotEmpty() }
        return dialog
    }

    private fun RecyclerView.rows(): List<View> {
        // Zero measure specs are UNSPECIFIED, and a fixed 1000 by 3000 layout makes the
        // RecyclerView attach its rows. rows returns only the children attached after that layout.
        measure(0, 0); layout(0, 0, 1000, 3000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /** The home screen on its Calls tab, and the call list there. */
    private fun callList(): Pair<HomeActivity, RecyclerView> {
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        // The tab at pager index 2 shows the call list. The fragment itself is found by its type
        // among those added.
        home.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        val calls = home.supportFragmentManager.fragments.first { it is CallListFragment }
        return home to calls.view!!.findViewById(R.id.layout_recycler_view_recycler)
    }

    /**
     * Rows appear only after the list's data arrives through the looper.
     */
    private fun waitForCalls(list: RecyclerView) = idleUntil { list.rows().isNotEmpty() }

    /**
     * Depth-first, the view itself first. The action-mode delete item lives in the decor view, not
     * inside the list.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * The cast fails if the latest dialog is not a MaterialDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

    @Test
    fun theCallListShowsCallsByContactAndDeletesThem() {
        val (bobPhone, _) = people()
        val dialog = pastCall(bobPhone)
        val (home, list) = callList()
        waitForCalls(list)
        val row = list.rows().single()
        assertEquals("Bob", row.findViewById<TextView>(R.id.name).text.toString())
        // The row groups calls by contact. "(1)" counts the one past call with bob.
        assertEquals("(1)", row.findViewById<TextView>(R.id.tvCountItems).text.toString())
        // Its call button calls Bob again in the same chat.
        row.findViewById<View>(R.id.ivTypeCall).performClick()
        // startedCall returns the latest BackgroundService start, which must carry this dialog's
        // id.
        assertEquals(dialog.dialogId, startedCall().getStringExtra("KEY_DIALOG_ID"))

        // A long click starts selection. The delete item is then found among the decor view's
        // ActionMenuItemViews by its item id.
        row.performLongClick()
        home.window.decorView.all().first { (it as? ActionMenuItemView)?.itemData?.itemId == R.id.action_delete }.performClick()
        confirm()
        // Deletion must empty both the server history and the list.
        idleUntil { history(dialog).isEmpty() && list.rows().isEmpty() }
    }

    @Test
    fun callDetailsCallBackMessageAndClearTheChat() {
        val (bobPhone, _) = people()
        val dialog = pastCall(bobPhone)
        val (home, list) = callList()
        waitForCalls(list)
        list.rows().single().performClick()
        // The row click's started activity is built into a running CallUserProfileActivity.
        val details = Robolectric.buildActivity(CallUserProfileActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()

        details.findViewById<View>(R.id.ll_videocall).performClick()
        // ButterKnife takes the next click once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        val again = startedCall()
        // This video call start carries KEY_INCOMING_CALL_TYPE true. The audio call from the
        // contacts list below carries false.
        assertTrue(again.getBooleanExtra("KEY_INCOMING_CALL_TYPE", false))
        assertEquals(dialog.dialogId, again.getStringExtra("KEY_DIALOG_ID"))

        details.findViewById<View>(R.id.ll_comand_clear_chat).performClick()
        confirm()
        idleUntil { history(dialog).isEmpty() }
        // ButterKnife ignores clicks until the looper runs the runnable that re-enables them, so
        // the looper is idled before the message click.
        shadowOf(Looper.getMainLooper()).idle()
        details.findViewById<View>(R.id.ll_message).performClick()
        assertEquals(dialog.dialogId, shadowOf(details).nextStartedActivity.getStringExtra(ChatActivity.KEY_DIALOG_ID))
    }

    @Test
    fun callContactsMakeAChatCallAUserAndInviteTheOthers() {
        val (bobPhone, _) = people()
        // Bob and Dan are in Alice's address book; only Bob uses the app.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        DeviceContacts.entries.clear()
        // Bob's entry uses bob.phone, so it matches a user of the app. Dan's number matches no
        // user.
        DeviceContacts.entries += DeviceContacts.Entry(1, "Bob", "", bob.phone)
        DeviceContacts.entries += DeviceContacts.Entry(2, "Dan", "Low", "+15550199")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        // Home's sync fills the contacts from the address book.
        idleUntil { ContactHelper.loadFromDB().size == 2 }
        home.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        home.findViewById<View>(R.id.fabHome).performClick()
        val contacts = Robolectric.buildActivity(ContactsCallActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = contacts.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
        idleUntil { list.rows().size == 2 }
        // Names are compared trimmed. Dan's row shows first and last name as "Dan Low".
        fun row(name: String) = list.rows().first { it.findViewById<TextView>(R.id.tvUserName).text.toString().trim() == name }

        // No chat with Bob yet: one is made and opened.
        row("Bob").performClick()
        // The chat is created before its screen starts, so the test waits for the started
        // activity.
        idleUntil { shadowOf(contacts).peekNextStartedActivity() != null }
        val dialogId = shadowOf(contacts).nextStartedActivity.getStringExtra(ChatActivity.KEY_DIALOG_ID)
        // The new dialog's occupants, compared as a set, are exactly alice and bob.
        assertEquals(setOf(alice.id, bob.id), QBRestChatService.getChatDialogById(dialogId).perform().occupants.toSet())
        // Now there is: the audio button calls him in it.
        row("Bob").findViewById<View>(R.id.ivAudio).performClick()
        // The audio click's service start is awaited before startedCall reads it.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val call = startedCall()
        assertEquals(dialogId, call.getStringExtra("KEY_DIALOG_ID"))
        assertFalse(call.getBooleanExtra("KEY_INCOMING_CALL_TYPE", true))
        // Dan does not use the app: he is sent an invitation by SMS.
        row("Dan Low").performClick()
        val sms = shadowOf(contacts).nextStartedActivity
        // The invite is an sms: URI for Dan's number, with the app's invite text as sms_body.
        assertEquals("sms:+15550199", sms.dataString)
        assertEquals(app.getString(R.string.InviteBySmsContent), sms.getStringExtra("sms_body"))
        // The call start was never run as a service, so bob's phone got no offer.
        assertTrue(bobPhone.offered.isEmpty())
    }
}
