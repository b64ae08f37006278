/*
 * Robolectric tests that drive the namaz screens end to end: each test sets a place, permission or
 * stub user, opens a screen, waits with idleUntil for its asynchronous load, then checks views,
 * requests seen by BackendServer, android-job requests or posted notifications. Expected values
 * are computed at run time from NamazManager, UmmalquraCalendar and the current clock, so the
 * assertions hold on any day. Every test starts with no jobs and no saved place, and ends with
 * both Rx plugin sets reset and the azan player stopped. Tests that swap in a TestScheduler
 * install it before opening the screen, so the screen's timers are built on it.
 */
package com.syrera.habar.namaz

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evernote.android.job.JobManager
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import com.github.piasy.rxandroidaudio.PlayConfig
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.request.QBRequestGetBuilder
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.base.select.SelectUserOrChatActivity
import com.syrera.habar.base.select.SelectedItems
import com.syrera.habar.chat.ChatPeople
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.Contact
import com.syrera.habar.database.ContactHelper
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.idleUntil
import com.syrera.habar.namaz.calendar.CalendarActivity
import com.syrera.habar.namaz.kibla.KiblaActivity
import com.syrera.habar.namaz.meck.MecksActivity
import com.syrera.habar.namaz.place.PlaceActivity
import com.syrera.habar.namaz.postcards.PostcardConfirmActivity
import com.syrera.habar.namaz.postcards.PostcardListActivity
import com.syrera.habar.namaz.schedule.ScheduleActivity
import com.syrera.habar.rest.models.MuslimMonths
import com.syrera.habar.services.RemindFridayAlarmJob
import com.syrera.habar.settings.SettingsActivity
import com.syrera.habar.stub.server.BackendServer
import com.syrera.habar.utils.FileUtils
import com.syrera.habar.utils.TimeUtils
import com.syrera.habar.utils.player.AzanPlayerHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NamazScreensTest {

    @get:Rule
    val standIns = StandIns()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The GPS provider lets gpsFix copy this location as a device fix; the coordinates are the
     * same ones the tests pass to setCustomPlace as floats.
     */
    private val moscow = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.7558; longitude = 37.6176 }

    @Before
    fun noJobsNoPlace() {
        // Clears jobs left by earlier tests, so a tag lookup such as RemindFridayAlarmJob.TAG sees
        // only the jobs this test arms.
        JobManager.instance().cancelAll()
        forgetPlace()
    }

    @After
    fun reset() {
        // RxJava 1 hooks carry the TestScheduler swaps, while RxJava 2 plugins carry the io
        // handler set by azansPlay; both are reset so neither leaks into the next test.
        RxJavaHooks.reset()
        io.reactivex.plugins.RxJavaPlugins.reset()
        // Stops any azan still playing, so the next test's player state starts empty.
        AzanPlayerHelper.stopPlay()
    }

    /**
     * setup() takes the activity through create, start and resume to visible. The default intent
     * just targets A; a captured intent, such as nextStartedActivity or a notification's saved
     * intent, opens the screen exactly as the app asked.
     */
    private inline fun <reified A : Activity> open(intent: Intent = Intent(app, A::class.java)): A =
            Robolectric.buildActivity(A::class.java, intent).setup().get()

    /**
     * Measures with an unspecified spec and lays out in a 10000 px tall box, so rows past a
     * phone-sized screen are attached and can be found by index or adapter position.
     */
    private fun RecyclerView.laidOut() = apply { measure(0, 0); layout(0, 0, 1000, 10000) }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * UmmalquraCalendar's MONTH is zero-based and is used as an index into MuslimMonths, so MONTH
     * 2 gives the third Hijri month. Returns the localized month name paired with the Hijri year.
     */
    private fun hijriMonth(date: Date) = UmmalquraCalendar().apply { time = date }
            .let { app.getString(MuslimMonths.values()[it.get(Calendar.MONTH)].monthResId) to it.get(Calendar.YEAR) }

    /** The next prayer of [lat], [lng] after now: today's, or tomorrow's Fajr. */
    private fun nextPrayer(lat: Double, lng: Double): Date {
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // Today's and tomorrow's prayers are joined, so after the day's last prayer first() falls
        // on tomorrow's first entry instead of finding nothing.
        return (NamazManager.calculateTodayNamazes(lat, lng).today + NamazManager.calculateDailyNamazes(tomorrow, lat, lng).today)
                .first { it.date.after(Date()) }.date
    }

    /** The device's own fix, from the GPS provider, as the places screens wait for it. */
    private fun gpsFix(screen: Activity, done: () -> Boolean) {
        val locations = shadowOf(screen.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is simulated again on every poll, so a listener the screen registers after it
        // starts waiting still gets one. The time is set to now each time so the fix is current.
        idleUntil { locations.simulateLocation(Location(moscow).apply { time = System.currentTimeMillis() }); done() }
    }

    /** An azan playing (as the alarm job plays it), stopped with the player bar of the namaz tab. */
    @Test
    fun playerBarStopsThePlayingAzan() {
        setCustomPlace(55.7558f, 37.6176f, "Moscow")
        azansPlay()
        // The 64 zero bytes are only a file to point the player at; azansPlay gives every source a
        // one-minute length, so playback starts anyway.
        val azan = File(app.filesDir, "Adhan One").apply { writeBytes(ByteArray(64)) }
        AzanPlayerHelper.play(PlayConfig.uri(app, Uri.fromFile(azan)).looping(false).build(), "Adhan One")
        val controller = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        // newIntent delivers EXTRA_AZAN_KEY to the Home screen that is already running, as a tap
        // on the azan notification would.
        controller.newIntent(Intent().putExtra(HomeActivity.EXTRA_AZAN_KEY, true))
        val home = controller.get()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.fragment_namaz_root_container_player).visibility)
        assertEquals("Adhan One", home.text(R.id.fragment_namaz_root_text_view_azan))

        val button = home.findViewById<ImageView>(R.id.fragment_namaz_root_image_azan)
        button.performClick()
        // A tap pauses playback and keeps the player, so mediaPlayer is not null while isPlaying
        // is false.
        assertFalse(AzanPlayerHelper.player.mediaPlayer!!.isPlaying)
        assertEquals(R.drawable.ic_azan_play, shadowOf(button.drawable).createdFromResId)
    }

    /** The timetable opens on this Hijri month with the next prayer highlighted; the arrow turns to the next month. */
    @Test
    fun monthlyTimetableByHijriMonth() {
        setCustomPlace(55.7558f, 37.6176f, "Moscow")
        val screen = open<ScheduleActivity>()
        val list = screen.findViewById<RecyclerView>(R.id.list_recycler_view)
        idleUntil { list.adapter!!.itemCount > 0 }
        val (month, year) = hijriMonth(Date())
        assertEquals("$month $year", screen.text(R.id.scheduleTitle))
        // A Hijri month has 29 or 30 days, so the list holds one row per day.
        assertTrue(list.adapter!!.itemCount in 29..30)
        // Row 1 is the month's first day.
        val first = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(UmmalquraCalendar().apply { set(Calendar.DAY_OF_MONTH, 1) }.time)
        // The row label is the Hijri day, then the Gregorian date of the month's first day
        // followed by the literal "г.".
        assertEquals("1 (${first}г.)", list.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.date).text.toString())
        // The subtitle starts with today's Hijri day.
        assertTrue(screen.findViewById<Toolbar>(R.id.toolbar).subtitle.startsWith("${UmmalquraCalendar().get(Calendar.DAY_OF_MONTH)} ("))

        val cells = listOf(R.id.namaz1, R.id.namaz2, R.id.namaz3, R.id.namaz4, R.id.namaz5, R.id.namaz6)
        // Gathers the six prayer cells of every laid-out row and keeps the text of those with a
        // background. Exactly one cell is expected, the next prayer's time as TimeUtils.getTime
        // formats it.
        fun highlighted() = list.laidOut().let { (0 until it.childCount).flatMap { row -> cells.map { id -> it.getChildAt(row).findViewById<TextView>(id) } } }
                .filter { it.background != null }.map { it.text.toString() }
        assertEquals(listOf(TimeUtils.getTime(nextPrayer(moscow.latitude, moscow.longitude).time)), highlighted())

        screen.findViewById<View>(R.id.ivRight).performClick()
        // The expected title comes from the Gregorian date one month ahead, converted to its Hijri
        // month.
        val (next, nextYear) = hijriMonth(Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.time)
        assertEquals("$next $nextYear", screen.text(R.id.scheduleTitle))
        // The next prayer is not in the following month, so no cell there is highlighted.
        assertEquals(emptyList<String>(), highlighted())
    }

    /** The Hijri calendar names this month, lists the nine holidays from the next one on, each at its next date. */
    @Test
    fun hijriCalendarWithTheHolidays() {
        val screen = open<CalendarActivity>()
        val (month, year) = hijriMonth(Date())
        assertEquals("$month $year AH", screen.text(R.id.calendarHeaderTextView))
        val all = screen.findViewById<LinearLayout>(R.id.calendarHolidaysDaysWrapper)
        assertEquals(9, all.childCount)
        // Same pattern as the screen's date text, so each holiday date parses back to a Date at
        // midnight.
        val format = SimpleDateFormat("dd MMM yyyy 'г.'", Locale.getDefault())
        val dates = (0 until all.childCount).map { format.parse(all.getChildAt(it).findViewById<TextView>(R.id.calendarItemDate).text.toString())!! }
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.time
        // Holidays must start no earlier than today's midnight, be in ascending order, and end
        // within 356 days of today.
        assertTrue(dates.first() >= today && dates == dates.sorted() && dates.last() < Date(today.time + TimeUnit.DAYS.toMillis(356)))
        // The Prophet's birthday is 12 Rabi' al-Awwal, the third Hijri month.
        val maulid = (0 until all.childCount).map { all.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.calendarItemName).text == app.getString(R.string.CelebrationMaulidNabi) }
        assertTrue(maulid.findViewById<TextView>(R.id.calendarItemMuslimDate).text.startsWith("12 " + app.getString(MuslimMonths.values()[2].monthResId) + " "))
        // Each holiday listed for the shown month must name that month in its Hijri date.
        val inMonth = screen.findViewById<LinearLayout>(R.id.calendarHolidaysInMonthWrapper)
        (0 until inMonth.childCount).forEach { assertTrue(inMonth.getChildAt(it).findViewById<TextView>(R.id.calendarItemMuslimDate).text.contains(month)) }

        screen.findViewById<View>(R.id.calendarNext).performClick()
        // The month change is posted to the main looper, so the header changes only after it
        // idles.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val firstOfNext = Calendar.getInstance().apply { add(Calendar.MONTH, 1); set(Calendar.DAY_OF_MONTH, 1) }.time
        val (next, nextYear) = hijriMonth(firstOfNext)
        assertEquals("$next $nextYear AH", screen.text(R.id.calendarHeaderTextView))
    }

    /**
     * From Moscow the Qibla bears 176 degrees (the great-circle bearing to the Kaaba, 176.4, worked by hand), the countdown runs to the next prayer, and the dial
     * turns against the phone's heading read from the accelerometer and the magnetometer (lying flat, top to the east).
     */
    @Test
    fun qiblaFromThePlaceAndTheSensors() {
        setCustomPlace(55.7558f, 37.6176f, "Moscow")
        val clock = TestScheduler()
        // Set before the screen opens, so the countdown ticks only when the test advances this
        // clock.
        RxJavaHooks.setOnComputationScheduler { clock }
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Shadow sensors are added to the manager before the screen opens, so it finds both when
        // it registers.
        val (accelerometer, magnetometer) = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).map { ShadowSensor.newInstance(it).also(sensors::addSensor) }
        val screen = open<KiblaActivity>()
        assertEquals(app.getString(R.string.KiblaTitle) + " 176\u00B0", screen.findViewById<Toolbar>(R.id.toolbar).title)

        // One second of test time releases the first countdown tick.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        idleUntil { screen.text(R.id.kiblaCloserTime).isNotEmpty() }
        val (h, m, s) = screen.text(R.id.kiblaCloserTime).split(":").map { it.trim().toLong() }
        val left = (nextPrayer(moscow.latitude, moscow.longitude).time - System.currentTimeMillis()) / 1000
        // The countdown text "h:m:s" is turned into seconds and compared with the real time left,
        // with 3 seconds of slack for the test's own run time.
        assertEquals(left.toDouble(), (h * 3600 + m * 60 + s).toDouble(), 3.0)

        fun event(sensor: Sensor, vararg values: Float) = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build()
        val compass = screen.findViewById<View>(R.id.kiblaCompass)
        idleUntil {
            // Gravity on +z alone means the phone lies face up.
            sensors.sendSensorEventToListeners(event(accelerometer, 0f, 0f, 9.81f))
            // The field's horizontal part points along -x, so north is to the phone's left and its
            // top faces east, a heading of 90°.
            sensors.sendSensorEventToListeners(event(magnetometer, -20f, 0f, -40f))
            // Both events are sent again on every poll until the screen starts a rotation.
            compass.animation != null
        }
        // RotateAnimation keeps its end angle only in the private field mToDegrees, so reflection
        // reads it.
        val toDegrees = android.view.animation.RotateAnimation::class.java.getDeclaredField("mToDegrees").apply { isAccessible = true }
        // The dial turns against the 90° heading, so it ends at -90°, within 1°.
        assertEquals(-90f, toDegrees.getFloat(compass.animation), 1f)
    }

    /** Mosques and halal places around the device's fix, nearest first, each opening in Google Maps. */
    @Test
    fun nearbyMosquesAndHalalPlaces() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Reads names from child 1 up to, but not including, the last child.
        fun names(list: RecyclerView) = list.laidOut().let { (1 until it.childCount - 1).map { row -> it.getChildAt(row).findViewById<TextView>(R.id.item_place_name).text.toString() } }

        val mosques = open<MecksActivity>()
        val list = mosques.findViewById<RecyclerView>(R.id.list_recycler_view)
        gpsFix(mosques) { list.adapter!!.itemCount > 0 }
        assertEquals(listOf("Green Dome Mosque", "Old Quarter Mosque", "Riverside Mosque"), names(list))
        // Child 0 is skipped by names, so child 2 is the second place, "Old Quarter Mosque".
        list.getChildAt(2).performClick()
        val map = shadowOf(mosques).nextStartedActivity
        // The maps intent is a geo query with the place's coordinates to six decimals and its name
        // in brackets.
        assertEquals(Uri.parse("geo:0,0?q=55.760100,37.630200(Old Quarter Mosque)"), map.data)
        assertEquals("com.google.android.apps.maps", map.`package`)

        val halal = open<PlaceActivity>()
        val places = halal.findViewById<RecyclerView>(R.id.list_recycler_view)
        gpsFix(halal) { places.adapter!!.itemCount > 0 }
        assertEquals(listOf("Crescent Halal Grill", "Halal Corner Cafe"), names(places))
        // The last page has no next-page token, so no further page is asked for.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The real sleep lets work on other threads finish, and the main-looper idles before and
        // after it run what that work posts. The list must still hold the same two places.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("Crescent Halal Grill", "Halal Corner Cafe"), names(places))
    }

    /** Without a location (no permission) the mosques screen asks to turn location on and searches nothing. */
    @Test
    fun mosquesWithoutLocation() {
        val mosques = open<MecksActivity>()
        // No permission is granted here, so the screen never gets a fix.
        idleUntil { mosques.findViewById<View>(R.id.tvErrorMsg).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.GeolocationNeedEnable), mosques.text(R.id.tvErrorMsg))
        assertFalse(BackendServer.requests().any { it.contains("nearbysearch") })
    }

    /** A postcard picked in the grid, with a line of text, goes to the chat and the user picked on the way. */
    @Test
    fun postcardSentToPickedChatAndUser() {
        val me = ChatPeople.signUp("me", "Me Myself")
        val bob = ChatPeople.signUp("bob", "Bob Stone")
        val ann = ChatPeople.signUp("ann", "Ann Lee")
        ChatPeople.me(me)
        val group = ChatPeople.dialog(me, bob, ann, name = "Tea club")
        ChatHelper.saveDialog(group).await()
        // Bob is saved as a Habar contact carrying his chat user id.
        ContactHelper.save(Contact().apply { phone = "+1555bob"; qbUserId = bob.id; fName = "Bob"; lName = "Stone"; isHabarUser = true }).await()

        val gridScreen = Robolectric.buildActivity(PostcardListActivity::class.java, Intent(app, PostcardListActivity::class.java)).setup()
        var grid = gridScreen.get()
        val cards = grid.findViewById<RecyclerView>(R.id.list_recycler_view)
        // The stub serves three postcards, and position 2 is the one whose file is 26.jpg.
        idleUntil { cards.adapter!!.itemCount == 3 }
        cards.laidOut().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val view = shadowOf(grid).nextStartedActivity
        assertEquals(BackendServer.url() + "/files/postcards/26.jpg", view.getStringExtra("URL"))
        val confirm = open<PostcardConfirmActivity>(view)
        confirm.findViewById<EditText>(R.id.edit_postcard_text).setText("Jumma Mubarak")
        confirm.findViewById<View>(R.id.ivSendPostCard).performClick()

        // The selector was started for a result from the grid screen, so the grid receives the
        // picked chat and user.
        val pick = shadowOf(grid).nextStartedActivityForResult
        assertEquals(SelectUserOrChatActivity::class.java.name, pick.intent.component!!.className)
        // The screen turns while the selector is open.
        grid = gridScreen.recreate().get()
        shadowOf(grid).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().putExtra("qb_users", SelectedItems(listOf(bob.id), listOf(group.dialogId))))
        // What the chat service holds: the postcard's URL, and the text in the message.
        fun received(dialog: QBChatDialog?) = dialog?.let { QBRestChatService.getDialogMessages(it, QBRequestGetBuilder()).perform() }
                ?.map { it.getProperty("QB_PROPERTY_URL") to it.body.contains("Jumma Mubarak") }
        val card = BackendServer.url() + "/files/postcards/26.jpg" to true
        idleUntil { received(group) == listOf(card) }
        // The private chat with Bob is found through its occupants.
        idleUntil { received(QBRestChatService.getChatDialogs(QBDialogType.PRIVATE, QBRequestGetBuilder()).perform().firstOrNull { bob.id in it.occupants }) == listOf(card) }
        assertTrue(grid.isFinishing)
    }

    /** The Friday switch in namaz settings downloads the Friday postcard and arms the reminder, whose notification opens it. */
    @Test
    fun fridayReminder() {
        setCustomPlace(55.7558f, 37.6176f, "Moscow")
        ChatPeople.me(ChatPeople.signUp("me", "Me Myself"))
        val settings = open<SettingsActivity>()
        settings.findViewById<View>(R.id.settingsNamaz).performClick()
        idleUntil { settings.findViewById<View>(R.id.settingsNamazFridayNotificateSwitch) != null }
        settings.findViewById<CompoundButton>(R.id.settingsNamazFridayNotificateSwitch).performClick()
        // The switch arms the reminder job asynchronously, so the test waits for its tag.
        idleUntil { JobManager.instance().getAllJobRequestsForTag(RemindFridayAlarmJob.TAG).isNotEmpty() }
        assertTrue(BackendServer.requests().any { it.contains("postcards/26.jpg") })
        // The Friday postcard is saved under the app's root directory as friday.png.
        assertTrue(File(FileUtils.getRootDir(), "friday.png").length() > 0)

        runJob(JobManager.instance().getAllJobRequestsForTag(RemindFridayAlarmJob.TAG).single())
        // The reminder notification is looked up by its id, 4.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(4)
        assertEquals(app.getString(R.string.namaz_friday_notificate_text), shadowOf(notification).contentText)
        val reminder = open<PostcardConfirmActivity>(shadowOf(notification.contentIntent).savedIntent)
        // Opened from the reminder, the postcard screen shows the card only, with its send button
        // and text field hidden.
        assertEquals(View.GONE, reminder.findViewById<View>(R.id.ivSendPostCard).visibility)
        assertEquals(View.GONE, reminder.findViewById<View>(R.id.edit_postcard_text).visibility)
    }
}
