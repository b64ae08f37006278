package com.syrera.habar.namaz

import android.Manifest
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.ProcessLifecycleOwner
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.JobCat
import com.evernote.android.job.v21.PlatformJobService
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.azan.AzanListActivity
import com.syrera.habar.chat.ChatPeople
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.idleUntil
import com.syrera.habar.location.FetchLocationService
import com.syrera.habar.location.HabarLocationManager
import com.syrera.habar.services.Namaz1AlarmJob
import com.syrera.habar.services.Namaz1BeforeAlarmJob
import com.syrera.habar.services.Namaz3BeforeAlarmJob
import com.syrera.habar.services.UpdateNamazesService
import com.syrera.habar.settings.SettingsActivity
import com.syrera.habar.stub.server.BackendServer
import com.syrera.habar.utils.ReligionUtils
import com.syrera.habar.utils.namaz.NamazNotificationBeforeState
import com.syrera.habar.utils.namaz.NamazNotificationHelper
import com.syrera.habar.utils.namaz.NamazState
import com.syrera.habar.utils.player.AzanPlayerHelper
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** What android-job's platform service does when the system starts [request]'s job at its time. */
fun runJob(request: JobRequest) {
    val common = JobProxy.Common(Robolectric.buildService(PlatformJobService::class.java).create().get(), JobCat("test"), request.jobId)
    common.executeJobRequest(common.getPendingRequest(true, true)!!, null)
}

/** Audio plays under Robolectric: every source is a minute long, and the player prepares it at once. */
fun azansPlay() {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    io.reactivex.plugins.RxJavaPlugins.setIoSchedulerHandler { io.reactivex.schedulers.Schedulers.trampoline() }
}

@RunWith(RobolectricTestRunner::class)
class NamazAlarmTest {

    @get:Rule
    val standIns = StandIns()

    private val app get() = RuntimeEnvironment.getApplication()
    private val mecca = Location("").apply { latitude = 21.4225; longitude = 39.8262 }

    /** Milliseconds to Mecca's next Fajr, [before] minutes early: today's, or tomorrow's (its own time) once today's has passed. */
    private fun toNextFajr(before: Long = 0): Double = (0..1).map { days ->
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        NamazManager.calculateDailyNamazes(day, mecca.latitude, mecca.longitude).today[0].date.time - TimeUnit.MINUTES.toMillis(before)
    }.first { it > System.currentTimeMillis() }.minus(System.currentTimeMillis()).toDouble()

    /** android-job's manager outlives a test's application: start each test with no jobs. */
    @Before
    fun noJobsNoPlace() {
        JobManager.instance().cancelAll()
        forgetPlace()
    }

    private val clock = TestScheduler()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @After
    fun resetHooks() {
        RxJavaHooks.reset()
        io.reactivex.plugins.RxJavaPlugins.reset()
        AzanPlayerHelper.stopPlay()
    }

    /** The alarm screen of one prayer, as its page's alarm icon opens it, with its list laid out once loaded. */
    private fun azanScreen(index: Int): Pair<AzanListActivity, RecyclerView> {
        val intent = Intent(app, AzanListActivity::class.java)
                .putExtra(AzanListActivity.NAMAZ_KEY, NamazNotificationHelper.getNamazSettings()[index])
        val screen = Robolectric.buildActivity(AzanListActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
        idleUntil { list.adapter?.itemCount == 6 }
        return screen to list.apply { measure(0, 0); layout(0, 0, 1000, 3000) }
    }

    /** Fajr in Mecca set on its alarm screen to the choice in [row] (3: the azan "Adhan One", downloaded), its alarm armed. */
    private fun armFajr(row: Int): JobRequest {
        setCustomPlace(21.4225f, 39.8262f, "Mecca")
        RxJavaHooks.setOnComputationScheduler { clock }
        azanScreen(0).second.getChildAt(row).performClick()
        NamazNotificationHelper.getNamazSettings()[0].path?.let { idleUntil { File(it).length() > 0 } }
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        idleUntil { JobManager.instance().getAllJobRequestsForTag(Namaz1AlarmJob.TAG).isNotEmpty() }
        return JobManager.instance().getAllJobRequestsForTag(Namaz1AlarmJob.TAG).single()
    }

    /** The channel that [notification] went to: from Android 8 on it plays the sound and vibrates. */
    private fun channelOf(notification: Notification) =
            (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(notification.channelId)

    /** Runs [request] at its time (the re-arming that follows waits on [clock]); the notification it shows. */
    private fun fire(request: JobRequest): Notification {
        RxJavaHooks.setOnComputationScheduler { clock }
        runJob(request)
        return notifications.allNotifications.single()
    }

    /** Fajr's alarm screen, opened as the namaz page's alarm icon opens it, with the adhans listed and one chosen. */
    @Test
    fun chooseAnAzanForFajr() {
        val list = azanScreen(0).second
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.item_azan_text_view_name).text.toString() }
        assertEquals(listOf(app.getString(R.string.ShortNotLabel), app.getString(R.string.AzanMute), app.getString(R.string.AzanSignalLabel),
                "Adhan One", "Adhan Three", "Adhan Two"), names)

        list.getChildAt(5).performClick()
        val fajr = NamazNotificationHelper.getNamazSettings()[0]
        assertEquals(NamazState.AZAN, fajr.namazState)
        assertEquals("Adhan Two", fajr.title)
        idleUntil { File(fajr.path).length() > 0 }
        assertTrue(BackendServer.requests().any { it.contains("adhans/2.wav") })
    }

    /**
     * At Fajr's time its job shows the notification (a tap opens Home on the namaz tab) on a channel that vibrates
     * but makes no sound of its own, plays the chosen azan, and arms the next alarm.
     */
    @Test
    fun alarmAtPrayerTimeNotifiesAndPlays() {
        azansPlay()
        val request = armFajr(3)
        assertEquals(toNextFajr(), request.startMs.toDouble(), 60_000.0)

        val notification = fire(request)
        assertEquals(app.getString(R.string.FajrTitle), shadowOf(notification).contentText)
        assertNull(channelOf(notification).sound)
        assertTrue(channelOf(notification).shouldVibrate())
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra(HomeActivity.EXTRA_AZAN_KEY, false))
        val home = Robolectric.buildActivity(HomeActivity::class.java, tap).setup().get()
        assertEquals(HomeActivity.TAB_NAMAZ, home.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals("Adhan One", AzanPlayerHelper.name)
        assertTrue(AzanPlayerHelper.player.mediaPlayer!!.isPlaying)

        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        idleUntil { JobManager.instance().getAllJobRequestsForTag(Namaz1AlarmJob.TAG).isNotEmpty() }
    }

    /** Swiping the azan's notification away (its delete intent, to DeleteAzanNotificationBroadcastReceiver) stops the azan. */
    @Test
    fun swipingTheNotificationAwayStopsTheAzan() {
        azansPlay()
        // The app is in the background, as when an alarm comes: only then does the notification carry a delete intent.
        val request = armFajr(3)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).markState(Lifecycle.State.CREATED)
        val notification = fire(request)
        assertTrue(AzanPlayerHelper.player.mediaPlayer!!.isPlaying)
        notification.deleteIntent.send()
        idleUntil { AzanPlayerHelper.player.mediaPlayer == null }
    }

    /** The play button of an azan on the alarm screen previews its short version; a second tap stops it. */
    @Test
    fun previewAnAzanOnTheAlarmScreen() {
        azansPlay()
        val list = azanScreen(2).second
        fun row() = list.apply { measure(0, 0); layout(0, 0, 1000, 3000) }.findViewHolderForAdapterPosition(3)
        fun playButton(): ImageView = idleUntil { row() != null }.let { row()!!.itemView.findViewById(R.id.item_azan_image_play) }
        playButton().performClick()
        val player = AzanPlayerHelper.player.mediaPlayer!!
        assertTrue(player.isPlaying)
        assertEquals(DataSource.toDataSource(BackendServer.url() + "/files/adhans/1_short.wav"), shadowOf(player).dataSource)
        val button = playButton()
        assertEquals(R.drawable.ic_azan_stop, shadowOf(button.drawable).createdFromResId)

        button.performClick()
        assertNull(AzanPlayerHelper.player.mediaPlayer)
        assertEquals(NamazState.MUTE, NamazNotificationHelper.getNamazSettings()[2].namazState)
    }

    /** An advance notice picked on Fajr's alarm screen is shown, kept, and arms the early alarm. */
    @Test
    fun advanceNoticePickedOnTheAlarmScreen() {
        setCustomPlace(21.4225f, 39.8262f, "Mecca")
        RxJavaHooks.setOnComputationScheduler { clock }
        val screen = azanScreen(0).first
        screen.findViewById<View>(R.id.fragment_azan_list_text_view).performClick()
        val choices = (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView.apply { measure(0, 0); layout(0, 0, 1000, 3000) }
        choices.findViewHolderForAdapterPosition(NamazNotificationBeforeState.MIN_15.ordinal)!!.itemView.performClick()

        assertEquals(app.getString(R.string.NamazNotificationBefore15), screen.findViewById<TextView>(R.id.fragment_azan_list_text_view).text)
        assertEquals(NamazNotificationBeforeState.MIN_15, NamazNotificationHelper.getNamazSettings()[0].notificationBeforeState)
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        idleUntil { JobManager.instance().getAllJobRequestsForTag(Namaz1BeforeAlarmJob.TAG).isNotEmpty() }
        assertTrue(JobManager.instance().getAllJobRequestsForTag(Namaz3BeforeAlarmJob.TAG).isEmpty())
    }

    /**
     * Vibration switched off in Settings -> Namaz -> Adhan is shown off when the screen opens again, and a prayer
     * alarm set to "Signal" then sounds without vibrating.
     */
    @Test
    fun vibrationSwitchedOffInSettings() {
        ChatPeople.me(ChatPeople.signUp("me", "Me Myself"))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()
        settings.findViewById<View>(R.id.settingsNamaz).performClick()
        fun vibration(): Switch {
            idleUntil { settings.findViewById<View>(R.id.settingsNamazAdhan) != null }
            settings.findViewById<View>(R.id.settingsNamazAdhan).performClick()
            idleUntil { settings.findViewById<View>(R.id.fragment_azan_list_switch_vibration) != null }
            return settings.findViewById(R.id.fragment_azan_list_switch_vibration)
        }
        val switch = vibration()
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(NamazNotificationHelper.getNamazVibrationSettings())

        settings.onBackPressed()
        idleUntil { settings.findViewById<View>(R.id.fragment_azan_list_switch_vibration) == null }
        assertFalse(vibration().isChecked)
        val channel = channelOf(fire(armFajr(2)))
        assertNotNull(channel.sound)
        assertFalse(channel.shouldVibrate())
    }

    /** An advance notice is armed before the prayer; "no alarm" arms nothing for the prayer itself. */
    @Test
    fun advanceNoticeAndNoAlarm() {
        NamazNotificationHelper.saveNamazSettings(NamazNotificationHelper.getNamazSettings()[0]
                .apply { namazState = NamazState.NO; notificationBeforeState = NamazNotificationBeforeState.MIN_15 })
        NamazNotificationHelper.initJobs(mecca)
        val jobs = JobManager.instance()
        assertTrue(jobs.getAllJobRequestsForTag(Namaz1AlarmJob.TAG).isEmpty())
        val before = jobs.getAllJobRequestsForTag(Namaz1BeforeAlarmJob.TAG).single()
        assertEquals(toNextFajr(15), before.startMs.toDouble(), 60_000.0)

        val notice = fire(before)
        assertEquals(app.getString(R.string.NamazNotifPrefix, app.getString(R.string.FajrTitle), app.getString(R.string.NamazNotificationBefore15)),
                shadowOf(notice).contentText)
        assertNotNull(channelOf(notice).sound)
    }

    /** A fix from the fused location updates re-plans the alarms for the new place; with religion off it plans nothing. */
    @Test
    fun aNewLocationReplansTheAlarms() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        HabarLocationManager.handleLocationUpdates(app)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(locations).simulateLocation(Location(LocationManager.NETWORK_PROVIDER)
                .apply { latitude = mecca.latitude; longitude = mecca.longitude; time = System.currentTimeMillis() })
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val update = shadowOf(app).nextStartedService
        assertEquals(UpdateNamazesService::class.java.name, update.component!!.className)

        ReligionUtils.setIsReligionOn(false)
        Robolectric.buildIntentService(UpdateNamazesService::class.java, update).create().handleIntent()
        assertTrue(JobManager.instance().getAllJobRequestsForTag(Namaz1AlarmJob.TAG).isEmpty())
        ReligionUtils.setIsReligionOn(true)
        Robolectric.buildIntentService(UpdateNamazesService::class.java, update).create().handleIntent()
        assertEquals(toNextFajr(), JobManager.instance().getAllJobRequestsForTag(Namaz1AlarmJob.TAG).single().startMs.toDouble(), 60_000.0)
    }

    /** After a reboot the alarms are armed again and location fetching restarts. */
    @Test
    fun alarmsRestoredAfterAReboot() {
        setCustomPlace(21.4225f, 39.8262f, "Mecca")
        RxJavaHooks.setOnComputationScheduler { clock }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        idleUntil { JobManager.instance().getAllJobRequestsForTag(Namaz1AlarmJob.TAG).isNotEmpty() }
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.toString(), FetchLocationService::class.java.name in started)
    }
}
