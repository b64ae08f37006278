package com.syrera.habar.namaz

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.evernote.android.job.v21.PlatformJobService
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.azan.AzanListActivity
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.idleUntil
import com.syrera.habar.services.Namaz1AlarmJob
import com.syrera.habar.services.Namaz1BeforeAlarmJob
import com.syrera.habar.stub.server.BackendServer
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.namaz.NamazNotificationBeforeState
import com.syrera.habar.utils.namaz.NamazNotificationHelper
import com.syrera.habar.utils.namaz.NamazState
import com.syrera.habar.utils.player.AzanPlayerHelper
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NamazAlarmTest {

    @get:Rule
    val standIns = StandIns()

    private val app get() = RuntimeEnvironment.getApplication()
    private val mecca = Location("").apply { latitude = 21.4225; longitude = 39.8262 }

    /** android-job's manager outlives a test's application: start each test with no jobs. */
    @Before
    fun noJobs() = JobManager.instance().cancelAll().let { }

    @After
    fun resetHooks() = RxJavaHooks.reset()

    /** Fajr's alarm screen, opened as the namaz page's alarm icon opens it, with the adhans listed and one chosen. */
    @Test
    fun chooseAnAzanForFajr() {
        val intent = Intent(app, AzanListActivity::class.java)
                .putExtra(AzanListActivity.NAMAZ_KEY, NamazNotificationHelper.getNamazSettings()[0])
        val screen = Robolectric.buildActivity(AzanListActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)
        idleUntil { list.adapter?.itemCount == 6 }
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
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

    /** At Fajr's time its job shows the notification, plays the chosen azan, and arms the next alarm. */
    @Test
    fun alarmAtPrayerTimeNotifiesAndPlays() {
        SharedPrefsHelper.getInstance().apply {
            save(SharedPrefsHelper.CUSTOM_LOCATION_LAT, 21.4225f)
            save(SharedPrefsHelper.CUSTOM_LOCATION_LNG, 39.8262f)
        }
        val azan = File(app.filesDir, "Adhan One").apply { writeBytes(ByteArray(64)) }
        NamazNotificationHelper.saveNamazSettings(NamazNotificationHelper.getNamazSettings()[0]
                .apply { namazState = NamazState.AZAN; title = "Adhan One"; path = azan.path })
        NamazNotificationHelper.initJobs(mecca)
        val request = JobManager.instance().getAllJobRequestsForTag(Namaz1AlarmJob.TAG).single()
        val fajr = NamazManager.calculateTodayNamazes(mecca.latitude, mecca.longitude).today[0].date.time
        assertEquals(Math.floorMod(fajr - System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1)).toDouble(), request.startMs.toDouble(), 60_000.0)

        val clock = TestScheduler()
        RxJavaHooks.setOnComputationScheduler { clock }
        // What android-job's platform service does when the system starts the job at its time.
        val common = JobProxy.Common(Robolectric.buildService(PlatformJobService::class.java).create().get(), JobCat("test"), request.jobId)
        common.executeJobRequest(common.getPendingRequest(true, true)!!, null)

        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals(app.getString(R.string.FajrTitle), shadowOf(notification).contentText)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra(HomeActivity.EXTRA_AZAN_KEY, false))
        assertEquals("Adhan One", AzanPlayerHelper.name)

        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        idleUntil { JobManager.instance().getAllJobRequestsForTag(Namaz1AlarmJob.TAG).isNotEmpty() }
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
        val fajr = NamazManager.calculateTodayNamazes(mecca.latitude, mecca.longitude).today[0].date.time - TimeUnit.MINUTES.toMillis(15)
        assertEquals(Math.floorMod(fajr - System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1)).toDouble(), before.startMs.toDouble(), 60_000.0)
    }
}
