package com.syrera.habar.settings

import android.app.Activity
import android.os.Looper
import android.graphics.Bitmap
import com.evernote.android.job.JobManager
import com.quickblox.chat.QBServer
import com.quickblox.users.model.QBUser
import com.syrera.habar.location.HabarLocationManager
import com.syrera.habar.namaz.NamazManager
import com.syrera.habar.services.Namaz1AlarmJob
import com.yalantis.ucrop.UCrop
import java.io.File
import android.widget.CompoundButton
import com.syrera.habar.keyboard.Keyboards
import com.syrera.habar.settings.data_restriction.DataRestrictionKey
import com.syrera.habar.settings.data_restriction.DataRestrictionType
import java.time.Duration
import android.media.RingtoneManager
import android.net.Uri
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.view.View
import android.support.v7.widget.RecyclerView
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.syrera.habar.chat.ChatSending
import com.syrera.habar.settings.chat.ChatWallpaperActivity
import com.syrera.habar.settings.chat.ChatWallpaperConfirmActivity
import com.syrera.habar.settings.chat.SettingsChatsFontSizeFragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.quickblox.auth.session.QBSessionManager
import com.quickblox.chat.QBChatService
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.chat.ChatPeople
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.database.UserHelper
import com.syrera.habar.services.CallService
import com.syrera.habar.idleUntil
import com.syrera.habar.location.user_settings.UserSettingLocationActivity
import com.syrera.habar.register.SelectLangFragment
import com.syrera.habar.settings.chat.SettingsChatsFragment
import com.syrera.habar.settings.data_restriction.SettingsDataRestrictionFragment
import com.syrera.habar.settings.koran.view.SettingsKoranFragment
import com.syrera.habar.settings.namaz.SettingsNamazFragment
import com.syrera.habar.splash.SplashActivity
import com.syrera.habar.utils.SharedPrefsHelper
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
import org.robolectric.shadows.ShadowDialog

/** The settings screen as HomeActivity's menu opens it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val standIns = StandIns()

    /**
     * Set only by openSettings; chatSettingsAreReadByTheChat reads it later to open a dialog with
     * Bob, and reading it before openSettings throws UninitializedPropertyAccessException.
     */
    private lateinit var alice: QBUser

    /** Home for the signed-in Alice, and the settings it opens from its menu (request 180). */
    internal fun openSettings(): Pair<HomeActivity, SettingsActivity> {
        alice = ChatPeople.signUp("alice", "Alice")
        ChatPeople.me(alice)
        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        home.onOptionsItemSelected(home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_base_settings))
        // Takes the one intent Home started for result; the request code checked next is the one
        // Home matches when it gets the settings result back.
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(180, started.requestCode)
        // Building SettingsActivity from Home's own intent gives it exactly the extras Home sent.
        return home to Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup().get()
    }

    /**
     * The fragment in the main container, or null before the first transaction commits; pages
     * opened into content_frame are not seen here.
     */
    private fun SettingsActivity.page() = supportFragmentManager.findFragmentById(R.id.fragment)

    @Test
    fun showsMeAndEachRowOpensItsPage() {
        val settings = openSettings().second
        // The profile fills in asynchronously, so the test waits for the name before it reads the
        // phone row.
        idleUntil { settings.findViewById<TextView>(R.id.profileName).text.toString() == "Alice" }
        assertEquals("+1555alice", settings.findViewById<TextView>(R.id.fragment_settings_text_view_phone).text.toString())

        mapOf(R.id.settingsNotifications to SettingsNotificationsFragment::class.java,
                R.id.settingsChat to SettingsChatsFragment::class.java,
                R.id.settingsLang to SelectLangFragment::class.java,
                R.id.settingsDataRestriction to SettingsDataRestrictionFragment::class.java,
                R.id.settingsNamaz to SettingsNamazFragment::class.java,
                R.id.settingsKoran to SettingsKoranFragment::class.java).forEach { (row, page) ->
            settings.findViewById<View>(row).performClick()
            // Fragment transactions commit later, so this waits for both the right class and a
            // created view, since the next steps look up rows inside that view.
            idleUntil { page.isInstance(settings.page()) && settings.page()!!.view != null }
            settings.onBackPressed()
            // Back must bring the main list back before the next row is clicked, or findViewById
            // would not find that row.
            idleUntil { settings.page() is SettingsActivityFragment }
        }
        // The location row starts an activity instead of swapping in a fragment.
        settings.findViewById<View>(R.id.settingsLocation).performClick()
        assertEquals(UserSettingLocationActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun signOffEndsTheSessionClearsEverythingAndGoesBackToTheTour() {
        val (home, settings) = openSettings()
        val me = SharedPrefsHelper.getInstance().qbUser!!.id
        // Waiting until the user is stored locally makes the later null check show that sign-off
        // removed the user, not that the user was never saved.
        idleUntil { UserHelper.getUserModelById(me) != null }
        settings.findViewById<View>(R.id.settingsSignOff).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(settings.getString(R.string.SignOffConfirmationMessage), dialog.contentView!!.text.toString())
        // Only the positive button confirms; sign-off then runs asynchronously, hence the wait for
        // finishing.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil { settings.isFinishing }
        // RESULT_OK is what Home reacts to when this result is handed back to it below.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertFalse(SharedPrefsHelper.getInstance().hasQbUser())
        assertFalse(QBChatService.getInstance().isLoggedIn)
        assertEquals(null, QBSessionManager.getInstance().sessionParameters)
        assertEquals(null, UserHelper.getUserModelById(me))
        // Sign-off also stops the call service.
        assertEquals(CallService::class.java.name, shadowOf(settings).nextStoppedService.component!!.className)

        // This hands Home the settings result by hand; with RESULT_OK it starts SplashActivity and
        // finishes itself.
        shadowOf(home).receiveResult(Intent(home, SettingsActivity::class.java), Activity.RESULT_OK, null)
        assertEquals(SplashActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun chatSettingsAreReadByTheChat() {
        val settings = openSettings().second
        settings.findViewById<View>(R.id.settingsChat).performClick()
        idleUntil { settings.page() is SettingsChatsFragment && settings.page()!!.view != null }
        val enter = settings.findViewById<CheckBox>(R.id.settingsChatEnterSwitch)
        // Enter-to-send starts switched on; one click turns it off, which the chat checks below.
        assertTrue(enter.isChecked)
        enter.performClick()

        settings.findViewById<View>(R.id.settingsChatWallpaper).performClick()
        val grid = Robolectric.buildActivity(ChatWallpaperActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val list = grid.findViewById<RecyclerView>(R.id.wallpapers_list)
        // Robolectric runs no layout pass unless asked, so each poll lays the list out again until
        // the adapter has bound position 2, the third wallpaper.
        idleUntil { list.layout(0, 0, 900, 1600); list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // The confirm screen's intent is read from the application's shadow, not the grid's.
        val confirm = Robolectric.buildActivity(ChatWallpaperConfirmActivity::class.java,
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        // The title counts from 1, so adapter position 2 shows as wallpaper number 3.
        assertEquals(confirm.getString(R.string.ChatWallpaperNumber, 3), confirm.supportActionBar!!.title)
        confirm.findViewById<View>(R.id.chat_wallpaper_confirm_button).performClick()
        assertTrue(confirm.isFinishing)

        settings.findViewById<View>(R.id.settingsChatFontSize).performClick()
        // The font size page goes into content_frame, not the main container, so page() cannot be
        // used to wait for it.
        idleUntil { settings.supportFragmentManager.findFragmentById(R.id.content_frame) is SettingsChatsFontSizeFragment }
        settings.findViewById<View>(R.id.settings_font_size_large).findViewById<View>(R.id.radio_button).performClick()
        settings.onBackPressed()
        // Two backs: the first leaves the font size page, the second leaves the chats page.
        settings.onBackPressed()
        idleUntil { settings.page() is SettingsActivityFragment }
        settings.findViewById<View>(R.id.settingsChat).performClick()
        // Opening the chats page again and seeing "Large" shows that the choice was stored and did
        // not just stay in the old view; ?. covers the time before the view exists.
        idleUntil { settings.findViewById<TextView>(R.id.settingsChatFontSizeText)?.text == settings.getString(R.string.ChatFontSizeLarge) }

        val bob = ChatPeople.signUp("bob", "Bob")
        val chat = ChatSending.openChat(ChatPeople.dialog(alice, bob))
        ChatPeople.me(alice)
        // Enter no longer sends: the input takes new lines.
        val input = chat.findViewById<EditText>(R.id.etMessage)
        // With enter-to-send off, the input uses no enter action.
        assertEquals(EditorInfo.IME_FLAG_NO_ENTER_ACTION, input.imeOptions)
        // The wallpaper confirmed earlier becomes the chat's root background.
        assertEquals(R.drawable.bg_8, shadowOf(chat.findViewById<View>(R.id.root).background).createdFromResId)
        ChatSending.send(chat, "Salam")
        // A function, not a value, so each poll reads the rows again as the list rebinds them.
        val salam = { ChatSending.rows(chat).mapNotNull { it.findViewById<TextView>(R.id.tvMessage) }.filter { it.text.toString() == "Salam" } }
        idleUntil { salam().isNotEmpty() }
        // single also fails if the message shows up twice.
        val text = salam().single()
        // The Large size maps to the text_22 dimension; textSize is in pixels as a float, so the
        // expected value is the pixel size converted to float.
        assertEquals(chat.resources.getDimensionPixelSize(R.dimen.text_22).toFloat(), text.textSize)
    }

    @Test
    fun notificationSoundsAreSwitchedAndPicked() {
        val settings = openSettings().second
        settings.findViewById<View>(R.id.settingsNotifications).performClick()
        idleUntil { settings.page() is SettingsNotificationsFragment && settings.page()!!.view != null }
        settings.findViewById<View>(R.id.settings_notification_message_switch).performClick()
        // Turning message sounds off hides the button for the message signal.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.settings_notification_message_signal_btn).visibility)
        // Runs the main-looper work posted by the switch before the next click.
        shadowOf(Looper.getMainLooper()).idle()
        settings.findViewById<View>(R.id.settings_notification_groupmessage_signal_btn).performClick()
        val picker = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        val ding = Uri.parse("file:///system/media/audio/notifications/Ding.ogg")
        // Hands back the picker's result as the ringtone picker would, with the chosen URI in its
        // extra.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ding))
        assertEquals("Ding", settings.findViewById<TextView>(R.id.settings_notification_groupmessage_signal_name).text.toString())
        // The default is true, so this only passes if the switch really stored false.
        assertEquals(false, SharedPrefsHelper.getInstance()["message_audio_enabled", true])
        // The group ringtone is stored as the URI string.
        assertEquals(ding.toString(), SharedPrefsHelper.getInstance().get<String>("ringtone_group"))
    }

    /**
     * Clicks a settings row and waits until its fragment is in the main container and has a view.
     */
    internal fun SettingsActivity.openRow(row: Int, page: Class<*>) {
        findViewById<View>(row).performClick()
        idleUntil { page.isInstance(this.page()) && this.page()!!.view != null }
    }

    @Test
    fun dataRestrictionStoresEachChoice() {
        val settings = openSettings().second
        settings.openRow(R.id.settingsDataRestriction, SettingsDataRestrictionFragment::class.java)
        val photo = settings.findViewById<TextView>(R.id.settingsDataRestrictionPhotoValue)
        // Defaults: photos load on Wi-Fi and mobile, videos on Wi-Fi only.
        assertEquals(settings.getString(R.string.DataRestrictionWiFiAndMobile), photo.text.toString())
        assertEquals(settings.getString(R.string.DataRestrictionWiFi),
                settings.findViewById<TextView>(R.id.settingsDataRestrictionVideoValue).text.toString())

        settings.findViewById<View>(R.id.settingsDataRestrictionPhoto).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.settingsDataRestrictionNever).findViewById<View>(R.id.radio_button).performClick()
        // The dialog closes after a delay, so the clock is moved on 300 ms before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(dialog.isShowing)
        assertEquals(settings.getString(R.string.NeverText), photo.text.toString())
        // The default of -1 makes this fail if nothing was stored.
        assertEquals(DataRestrictionType.NEVER.type, SharedPrefsHelper.getInstance()[DataRestrictionKey.PHOTO.text, -1])

        settings.findViewById<View>(R.id.settingsDataRestrictionMaxSize).performClick()
        val sizes = ShadowDialog.getLatestDialog() as MaterialDialog
        // The index is set directly instead of tapping a list row.
        sizes.selectedIndex = 2
        sizes.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(settings.getString(R.string.DataRestrictionSizeMB, 10),
                settings.findViewById<TextView>(R.id.settingsDataRestrictionMaxSizeValue).text.toString())
        // Index 2 gives 10 MB on screen and stores 10000, that is 1000 per MB shown.
        assertEquals(10000, SharedPrefsHelper.getInstance()[DataRestrictionKey.MAX_FILE_SIZE.text, 0])
    }

    @Test
    fun theKeyboardPageTurnsTheAppKeyboardOnAndPicksItsLanguages() {
        val settings = openSettings().second
        settings.openRow(R.id.settingsLang, SelectLangFragment::class.java)
        val on = settings.findViewById<CompoundButton>(R.id.fragment_lang_settings_switch_additional_keyboard)
        assertFalse(on.isChecked)
        on.performClick()
        // Turning the app keyboard on selects Russian.
        assertEquals(Keyboards.Russian.ordinal, SharedPrefsHelper.getInstance().selectedKeyBoard)

        val list = settings.findViewById<RecyclerView>(R.id.fls_recycler_view)
        val count = settings.findViewById<TextView>(R.id.fls_text_lang)
        // The label holds the number of chosen languages as a plain integer.
        val before = count.text.toString().toInt()
        // Adapter positions follow the Keyboards ordinals; laying the list out 3000 px tall binds
        // the row at Am's position.
        idleUntil { list.layout(0, 0, 900, 3000); list.findViewHolderForAdapterPosition(Keyboards.Am.ordinal) != null }
        list.findViewHolderForAdapterPosition(Keyboards.Am.ordinal)!!.itemView.performClick()
        assertEquals((before + 1).toString(), count.text.toString())
        // Chosen languages are stored as their ordinals in string form.
        assertTrue(Keyboards.Am.ordinal.toString() in SharedPrefsHelper.getInstance().languages)
        // Russian cannot be turned off.
        assertFalse(list.findViewHolderForAdapterPosition(Keyboards.Russian.ordinal)!!.itemView.isClickable)

        on.performClick()
        // Turning the switch off goes back to the system keyboard.
        assertEquals(SharedPrefsHelper.KEYBOARD_SYSTEM, SharedPrefsHelper.getInstance().selectedKeyBoard)
    }

    @Test
    fun aCustomPlaceForThePrayersReplansTheAlarms() {
        // Clears earlier job requests so the alarm check at the end sees only what this test
        // scheduled.
        JobManager.instance().cancelAll()
        val settings = openSettings().second
        settings.openRow(R.id.settingsNamaz, SettingsNamazFragment::class.java)
        val device = settings.findViewById<CompoundButton>(R.id.settingsNamazLocationSwitch)
        assertTrue(device.isChecked)
        // The custom place button stays hidden while the device location is used.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.settingsNamazLocationCustomBtn).visibility)
        // Turning the device location off opens the place picker at once.
        device.performClick()
        // A cancelled pick keeps no place; the place button picks again.
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // After a cancelled pick there is no custom location.
        assertEquals(null, HabarLocationManager.getInstance().getCustomLocation())
        settings.findViewById<View>(R.id.settingsNamazLocationCustomBtn).performClick()
        val picker = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        // The picker's result gives the place as latitude, longitude and name extras.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                Intent().putExtra("latitude", 21.4225).putExtra("longitude", 39.8262).putExtra("name", "Mecca"))
        assertEquals("Mecca", settings.findViewById<TextView>(R.id.settingsNamazLocationCustomText).text.toString())
        assertEquals(21.4225, HabarLocationManager.getInstance().getCustomLocation()!!.latitude, 0.001)
        // A newly stored place schedules the first prayer alarm job.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(Namaz1AlarmJob.TAG).isNotEmpty())
    }

    @Test
    fun myNewAvatarIsCroppedUploadedWithItsThumbnailAndSaved() {
        val settings = openSettings().second
        val me = SharedPrefsHelper.getInstance().qbUser!!
        idleUntil { settings.findViewById<TextView>(R.id.profileName).text.toString() == "Alice" }
        settings.findViewById<View>(R.id.rtAvatar).performClick()
        val choice = ShadowDialog.getLatestDialog() as MaterialDialog
        // The dialog's list is measured and laid out by hand so row 1 is bound; that row starts
        // the gallery, as the next check shows.
        choice.recyclerView.apply { measure(0, 0); layout(0, 0, 600, 600) }.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val gallery = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        val picked = File(settings.cacheDir, "me.png").apply {
            // A real PNG is written so the picked file can be decoded.
            outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val crop = shadowOf(settings).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)
        // No crop screen runs: the input URI is copied into the output extra, so the "cropped"
        // image is the picked file itself.
        val cropped = UCrop.getOutput(crop.intent.apply { putExtra(UCrop.EXTRA_OUTPUT_URI, getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)) })!!
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped))

        // The upload is asynchronous; the test waits until the server user's custom data mentions
        // a thumbnail.
        idleUntil { QBServer.users[me.id]!!.customData?.contains("thumbnail") == true }
        val info = QBServer.users[me.id]!!.customData!!
        // Two files reach the server, the avatar and its thumbnail, and the next line checks that
        // the key of each one appears in the user's custom data.
        assertEquals(2, QBServer.files.size)
        QBServer.files.keys.forEach { assertTrue(info, info.contains(it)) }
    }

    @Test
    fun manualCalculationWithTheHanafiAsrMovesTheAsrTime() {
        // Today's times for fixed coordinates; the test reads entry 3 as Asr.
        fun asr() = NamazManager.calculateTodayNamazes(21.4225, 39.8262).today[3].date.time
        val settings = openSettings().second
        settings.openRow(R.id.settingsNamaz, SettingsNamazFragment::class.java)
        // Read before any change so it gives the standard time.
        val standard = asr()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.settingsNamazCustoms).visibility)
        settings.findViewById<View>(R.id.settingsNamazAutoCalculationBtn).performClick()
        // The manual calculation choices appear only after the auto calculation button is clicked.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.settingsNamazCustoms).visibility)

        settings.findViewById<View>(R.id.settingsNamazCalcAsrBtn).performClick()
        // The Asr page is added asynchronously, so the test waits for its Hanafi row.
        idleUntil { settings.findViewById<View>(R.id.settings_namaz_calc_asr_hanafi) != null }
        settings.findViewById<View>(R.id.settings_namaz_calc_asr_hanafi).findViewById<View>(R.id.radio_button).performClick()
        settings.onBackPressed()
        idleUntil { settings.findViewById<TextView>(R.id.settingsNamazCalcTypeAsrText) != null }
        // After Back, the Asr label shows item 1 of the array, the Hanafi choice.
        assertEquals(settings.resources.getStringArray(R.array.namaz_calc_asr_items)[1],
                settings.findViewById<TextView>(R.id.settingsNamazCalcTypeAsrText).text.toString())
        // The Hanafi rule starts Asr when shadows reach twice an object's length, so its Asr comes
        // later than the standard time.
        assertTrue(asr() > standard)
    }
}
