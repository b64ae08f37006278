/*
 * Tests what Alice does with whole chats from the home screen's chat list, and the notifications
 * she gets while no chat screen is showing. homeWithChats builds one dialog per other user and
 * waits until the list has a row for each. The row helpers lay the RecyclerView out at a fixed
 * size so its child rows exist to be read, and tapAction triggers items of the selection action
 * bar through its menu. The mute test also runs the scheduled MuteService by hand after moving the
 * stored end time into the past. The notification tests follow a notification's content intent
 * into the activity it starts.
 */
package com.syrera.habar.chat

import org.junit.Assert.assertNull
import com.syrera.habar.utils.SharedPrefsHelper
import android.net.Uri
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.support.v7.view.menu.ActionMenuItemView
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.quickblox.chat.QBRestChatService
import com.quickblox.core.request.QBRequestGetBuilder
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.chat.fcm.FcmPushListenerService
import com.syrera.habar.database.MuteModelEntity
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.repositories.MuteRepositoryImpl
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.idleUntil
import com.syrera.habar.services.MuteService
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
import org.robolectric.util.ReflectionHelpers
import java.util.Date
import java.util.concurrent.TimeUnit

/** What Alice does with whole chats from the chat list, and what reaches her while the app is away. */
@RunWith(RobolectricTestRunner::class)
class ChatListActionsTest {

    @get:Rule
    val standIns = StandIns()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Alice's home screen, her chat list showing the chats Bob (and Carol) started with a line each. */
    private fun homeWithChats(vararg others: String): HomeActivity {
        // Each other user signs up, logs in, says one line in a new dialog with Alice and is saved
        // through UserHelper, as contacts are.
        val alice = ChatPeople.signUp("alice", "Alice")
        for (name in others) {
            val other = ChatPeople.signUp(name.toLowerCase(), name)
            ChatPeople.say(ChatPeople.logIn(other), ChatPeople.dialog(other, alice), "Hi from $name")
            UserHelper.save(other).await()
        }
        // Alice becomes the device user only after the other users' logins, so the home screen
        // opens as her.
        ChatPeople.me(alice)
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        // The list is ready once it shows one row per name passed in.
        idleUntil { names(home).size == others.size }
        return home
    }

    /**
     * Measuring and laying out at 1000 by 2000 binds the visible rows before they are read, so
     * childCount reflects the list's contents.
     */
    private fun list(home: HomeActivity) = home.findViewById<RecyclerView>(R.id.list_dialogs_chats)
            .apply { measure(0, 0); layout(0, 0, 1000, 2000) }
    private fun rows(home: HomeActivity) = list(home).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun names(home: HomeActivity) = rows(home).map { it.findViewById<TextView>(R.id.tvDialogName).text.toString() }
    /**
     * first throws when no visible row shows that name, which fails the test.
     */
    private fun row(home: HomeActivity, name: String) = rows(home).first { it.findViewById<TextView>(R.id.tvDialogName).text.toString() == name }

    /** Taps the item [id] of the action bar that selecting chats brings up (shown there or in its overflow). */
    private fun tapAction(home: HomeActivity, id: Int) {
        ChatSending.idle()
        // Depth-first search of the view tree for the first ActionMenuItemView; null when none is
        // on screen.
        fun find(view: View): ActionMenuItemView? = view as? ActionMenuItemView
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it)) }.firstOrNull() }
        // The menu is reached through that item's private mMenu field, so an action kept in the
        // overflow can be triggered by id as well; the !! fails the test when no action item is
        // showing.
        ReflectionHelpers.getField<MenuBuilder>(find(home.window.decorView)!!.itemData, "mMenu").performIdentifierAction(id, 0)
        ChatSending.idle()
    }

    @Test
    fun muteAChatForAWeekAndTheMuteServiceLiftsItOnceOver() {
        val home = homeWithChats("Bob")
        val dialogId = QBRestChatService.getChatDialogs(null, QBRequestGetBuilder()).perform().single().dialogId

        // A long click selects the row and brings up the selection action bar.
        row(home, "Bob").performLongClick()
        tapAction(home, R.id.action_mute)
        val periods = ShadowDialog.getLatestDialog()
        periods.findViewById<View>(R.id.settingsMuteWeek).findViewById<View>(R.id.radio_button).performClick()
        periods.findViewById<View>(R.id.settingsMuteOkButton).performClick()
        idleUntil { row(home, "Bob").findViewById<View>(R.id.ivDialogMute).visibility == View.VISIBLE }
        // Muting turns the dialog's notifications off on the backend, where the flag reads "0".
        assertEquals("0", BackendServer.notificationsEnabled(dialogId))
        val mute = MuteRepositoryImpl().getByChatId(dialogId)!!
        // The stored mute spans seven days within an hour: 604,800,000 ms, plus or minus
        // 3,600,000.
        assertEquals(TimeUnit.DAYS.toMillis(7).toDouble(), (mute.endTime.time - mute.startTime.time).toDouble(), TimeUnit.HOURS.toMillis(1).toDouble())

        // A week later: the periodic job that the home screen schedules switches the chat's notifications back on.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single { it.id == 100 }
        assertEquals(MuteService::class.java.name, job.service.className)
        // Setting the end time a second in the past makes the mute expire without waiting; the
        // cast is needed to reach the entity's setter.
        MuteRepositoryImpl().insertOrUpdate((mute as MuteModelEntity).apply { setEndTime(Date(System.currentTimeMillis() - 1000)) }).await()
        val service = Robolectric.buildService(MuteService::class.java).create().get()
        // onStartJob returns true, meaning the work goes on after the call returns, so the job is
        // only reported finished later.
        assertTrue(service.onStartJob(null))
        idleUntil { row(home, "Bob").findViewById<View>(R.id.ivDialogMute).visibility == View.GONE }
        // After that run the backend flag is "1" again and the local mute record is gone.
        assertEquals("1", BackendServer.notificationsEnabled(dialogId))
        assertEquals(null, MuteRepositoryImpl().getByChatId(dialogId))
        // The run tells the scheduler that it is done.
        idleUntil { shadowOf(service).isJobFinished }
    }

    @Test
    fun clearOneChatAndDeleteAnother() {
        val home = homeWithChats("Bob", "Carol")
        val dialogs = QBRestChatService.getChatDialogs(null, QBRequestGetBuilder()).perform()

        row(home, "Bob").performLongClick()
        tapAction(home, R.id.action_clean)
        // Clearing keeps Bob's chat in the list but empties its last-message line.
        idleUntil { row(home, "Bob").findViewById<TextView>(R.id.tvDialogLastMessage).text.isEmpty() }
        // The dialogs fetched before clearing still carry "Hi from Bob" as their last message,
        // which picks out Bob's dialog.
        val bobDialog = dialogs.single { it.lastMessage == "Hi from Bob" }

        row(home, "Carol").performLongClick()
        tapAction(home, R.id.action_delete)
        // Deleting first asks for confirmation that names the other user; after confirming, only
        // Bob's dialog remains on the server.
        val confirm = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Delete the chat with Carol", confirm.contentView!!.text.toString())
        confirm.getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil { names(home) == listOf("Bob") }
        assertEquals(listOf(bobDialog.dialogId), QBRestChatService.getChatDialogs(null, QBRequestGetBuilder()).perform().map { it.dialogId })
    }

    @Test
    fun aPushInTheBackgroundShowsANotificationThatOpensTheChats() {
        val two = ChatPeople.two()
        ChatPeople.say(two.bobChat, two.dialog, "Are you awake?")
        ChatPeople.me(two.alice)
        UserHelper.save(two.bob).await()

        // The push service gets the message while no screen of the app is showing.
        Robolectric.buildService(FcmPushListenerService::class.java,
                Intent(app, FcmPushListenerService::class.java).putExtra("message", "Bob: Are you awake?")).create().startCommand(0, 1)
        // Exactly one notification must result, with the pushed text as its content.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Bob: Are you awake?", shadowOf(notification).contentText)

        // The notification's content intent opens the home screen, which lists Bob's chat;
        // clicking that row starts ChatActivity.
        val tap = shadowOf(notification.contentIntent).savedIntent
        val home = Robolectric.buildActivity(HomeActivity::class.java, tap).setup().get()
        idleUntil { names(home) == listOf("Bob") }
        assertEquals("Are you awake?", row(home, "Bob").findViewById<TextView>(R.id.tvDialogLastMessage).text.toString())
        row(home, "Bob").performClick()
        assertEquals(ChatActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun messageSoundsFollowTheNotificationSettings() {
        val two = ChatPeople.two()
        // Bob also starts a group dialog named "Family" with Alice, so the list shows two chats.
        val group = ChatPeople.dialog(two.bob, two.alice, name = "Family")
        val bobChat = ChatPeople.logIn(two.bob)
        ChatPeople.me(two.alice)
        UserHelper.save(two.bob).await()
        // As the notification settings store them: private chats silent, groups with a sound of their own.
        val ding = Uri.parse("file:///system/media/audio/notifications/Ding.ogg")
        // With message_audio_enabled false, private chats are silent, while ringtone_group gives
        // group chats the sound stored under it.
        SharedPrefsHelper.getInstance().save("message_audio_enabled", false)
        SharedPrefsHelper.getInstance().save("ringtone_group", ding.toString())
        val screen = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        idleUntil { names(screen.get()).size == 2 }
        // Pausing and stopping the home screen leaves no screen of the app showing, so new
        // messages are notified.
        screen.pause().stop()

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android 8 on a notification sounds as its channel does.
        fun soundOf(text: String): Uri? {
            idleUntil { shadowOf(manager).allNotifications.any { shadowOf(it).contentText == text } }
            // Reads the sound of the channel that the notification was posted on, once a
            // notification with the given text is present.
            return manager.getNotificationChannel(shadowOf(manager).allNotifications.single().channelId).sound
        }
        ChatPeople.say(bobChat, group, "Dinner is ready")
        // The group message sounds with the stored sound, while the private one has no sound at
        // all.
        assertEquals(ding, soundOf("Dinner is ready"))
        ChatPeople.say(bobChat, two.dialog, "Psst")
        assertNull(soundOf("Psst"))
    }

    @Test
    fun aMessageWhileTheAppIsAwayIsNotifiedAndTheNotificationOpensItsChat() {
        val two = ChatPeople.two()
        // The first line is dated 60 seconds ago in epoch seconds, so the message sent later is
        // newer.
        ChatPeople.say(two.bobChat, two.dialog, "Hi", System.currentTimeMillis() / 1000 - 60)
        ChatPeople.me(two.alice)
        UserHelper.save(two.bob).await()
        val screen = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        idleUntil { names(screen.get()) == listOf("Bob") }
        screen.pause().stop()

        // Sent after the screen stopped, this message must give exactly one notification, titled
        // with Bob's name.
        ChatPeople.say(two.bobChat, two.dialog, "Still there?")
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        idleUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("Bob", shadowOf(notification).contentTitle)
        assertEquals("Still there?", shadowOf(notification).contentText)

        val tap = shadowOf(notification.contentIntent).savedIntent
        // Here the content intent targets ChatActivity directly; opening it shows Bob's chat with
        // the new message as its last text row.
        assertEquals(ChatActivity::class.java.name, tap.component!!.className)
        val chat = ChatSending.open(tap)
        idleUntil { chat.findViewById<TextView>(R.id.tvTitle).text.toString() == "Bob" }
        idleUntil { ChatSending.rows(chat).mapNotNull { it.findViewById<TextView>(R.id.tvMessage)?.text?.toString() }.lastOrNull() == "Still there?" }
    }
}
