/*
 * Drives the Koran recitation under Robolectric: the reciter's audio fetched from the settings
 * list, AyatActivity's player and its buttons, and choices made in SubSettingsAudioActivity
 * reaching an open player. ShadowMediaPlayer gives every ayat a one-second duration, so the
 * recitation moves only when elapse() advances the main looper's clock. The
 * KoranAudioPlayerManager singleton is cleared before each test and released after it. What is
 * playing is read from the rows: played() reports the 1-based positions of rows painted with
 * koran_audio_played_bg, so [2] means only the second ayat is highlighted, and icon() gives the
 * drawable resource each button shows.
 */
package com.syrera.habar.koran

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.idleUntil
import com.syrera.habar.koran.mvp.view.AyatActivity
import com.syrera.habar.settings.koran.view.SubSettingsAudioActivity
import com.syrera.habar.stub.server.BackendServer
import com.syrera.habar.utils.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The Koran's recitation (jobs.md §13): the reciter's audio downloaded, the player and its settings. */
@RunWith(RobolectricTestRunner::class)
class KoranAudioTest {

    @get:Rule
    val standIns = StandIns()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so every test starts with the same media durations and without a
     * manager held from an earlier test; getDeclaredField throws NoSuchFieldException if the
     * instance field does not exist.
     */
    @Before
    fun everyAyatLastsOneSecond() {
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, and the provider
        // returns it for every data source, so three ayats take exactly 3000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // the player's manager is one per process; each test starts with a new one
        KoranAudioPlayerManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun releaseThePlayer() {
        // @Before only drops the reference to the manager, so the player is released here.
        KoranAudioPlayerManager.getInstance().releasePlayer()
    }

    private fun AyatActivity.ayatRows(): List<View> {
        // measure(0, 0) passes UNSPECIFIED specs, and the 480 by 4000 layout gives the list room
        // for the rows the tests read.
        val list = findViewById<RecyclerView>(R.id.ac_ayat_rv)
        // laid out again without moving the clock, which would let the recitation go on
        list.measure(0, 0); list.layout(0, 0, 480, 4000)
        // Rows without item_ayat_menu_audio are dropped, so list index i is ayat i + 1, which
        // played() relies on.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.item_ayat_menu_audio) != null }
    }

    /** The numbers of the ayats shown as being recited. */
    private fun AyatActivity.played(): List<Int> = ayatRows().withIndex()
            .filter { (it.value.findViewById<View>(R.id.item_ayat).background as ColorDrawable).color == app.getColor(R.color.koran_audio_played_bg) }
            .map { it.index + 1 }

    /**
     * createdFromResId is the resource id Robolectric recorded when the drawable was loaded, which
     * lets it be compared with R.drawable ids.
     */
    private fun ImageView.icon() = shadowOf(drawable).createdFromResId

    private fun AyatActivity.button(id: Int) = findViewById<ImageView>(id)

    /**
     * Moves the main looper's clock forward, running every task posted for that span, such as the
     * end of a one-second ayat.
     */
    private fun elapse(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Sura 2 open, its first ayat's recitation started from the ayat's menu, the player opened. */
    private fun recite(): AyatActivity {
        val ayat = openSura(2)
        ayat.ayatRows()[0].findViewById<View>(R.id.item_ayat_menu_audio).performClick()
        // The player is opened only once the first ayat is marked as playing, so each test starts
        // from a known position.
        idleUntil { ayat.played() == listOf(1) }
        ayat.findViewById<View>(R.id.ac_ayat_player_btn).performClick()
        return ayat
    }

    @Test
    fun theReciterChosenInSettingsIsDownloaded() {
        val settings = koranSettings()
        assertEquals("Sample recitation (Reciter)", settings.findViewById<TextView>(R.id.settings_koran_subname_audio).text.toString())
        settings.findViewById<View>(R.id.settings_koran_container_audio).performClick()
        // The ?. chain is needed because the audio list view exists only after the container click
        // has brought up its page.
        idleUntil { settings.findViewById<RecyclerView>(R.id.settings_koran_audio_recycler_view)?.adapter?.itemCount == 1 }
        val list = settings.findViewById<RecyclerView>(R.id.settings_koran_audio_recycler_view)
        // Called only to lay out the rows; the count it returns is not used.
        list.rows()
        val row = list.getChildAt(0)
        assertEquals("Reciter", row.findViewById<TextView>(R.id.item_koran_audio_name).text.toString())
        assertTrue(row.findViewById<CheckBox>(R.id.item_koran_audio_is_checked).isChecked)

        row.findViewById<View>(R.id.item_koran_audio_load_progress_btn).performClick()
        // A lambda, so each check fetches row 0 again instead of holding a view the list may
        // rebind while downloading.
        val status = { list.getChildAt(0).findViewById<TextView>(R.id.item_koran_audio_load_status).text.toString() }
        idleUntil { status() == "Loaded" }
        assertTrue(FileUtils.getKoranAudioFile("Reciter", 114, 7).exists())
        assertTrue(FileUtils.getKoranAudioIndexFile("Reciter").exists())
        // the downloaded audio plays without fetching each ayat
        val before = BackendServer.requests().size
        recite()
        // Only requests made after the count taken before recite() are checked, so the download's
        // own fetches are left out; none of them may name an .mp3 file.
        assertTrue(BackendServer.requests().drop(before).none { it.contains(".mp3") })
    }

    @Test
    fun aRecitationPlaysAyatAfterAyatWithPauseNextAndPrevious() {
        download()
        val ayat = recite()
        assertEquals(View.VISIBLE, ayat.findViewById<View>(R.id.ac_ayat_player).visibility)
        val playPause = ayat.button(R.id.koran_audio_player_play_pause)
        val position = ayat.findViewById<TextView>(R.id.koran_audio_player_position_text)
        assertEquals(R.drawable.ic_koran_player_pause, playPause.icon())
        // The whole text must match: it starts with "2. " and ends with " 1", the sura number
        // first and the ayat number last.
        assertTrue(position.text.toString(), position.text.matches(Regex("2\\. .* 1")))
        assertEquals("Reciter", ayat.findViewById<TextView>(R.id.koran_audio_player_audio_variant_text).text.toString())

        // each ayat plays for a second, then the next one
        elapse(1000)
        idleUntil { ayat.played() == listOf(2) }
        assertTrue(position.text.toString(), position.text.endsWith(" 2"))

        // While paused the button shows the play icon, and 3000 ms would cover three more
        // one-second ayats if playback went on, yet the highlight stays on ayat 2.
        playPause.performClick()
        assertEquals(R.drawable.ic_koran_player_play, playPause.icon())
        elapse(3000)
        assertEquals(listOf(2), ayat.played())
        playPause.performClick()
        assertEquals(R.drawable.ic_koran_player_pause, playPause.icon())

        ayat.button(R.id.koran_audio_player_next).performClick()
        idleUntil { ayat.played() == listOf(3) }
        ayat.button(R.id.koran_audio_player_previous).performClick()
        idleUntil { ayat.played() == listOf(2) }
        // Both jumps leave playback running.
        assertTrue(KoranAudioPlayerManager.getInstance().isPlaying())
    }

    @Test
    fun thePlayersRepeatSpeedAndAutoscrollButtonsChangeThePlayback() {
        download()
        val ayat = recite()
        val repeat = ayat.button(R.id.koran_audio_player_settings_repeat_btn)
        // Repeat starts at never; one click moves it to repeat_one and shows a toast.
        assertEquals(R.drawable.ic_koran_player_repeat_never, repeat.icon())
        repeat.performClick()
        assertEquals(R.drawable.ic_koran_player_repeat_one, repeat.icon())
        assertEquals(app.getString(R.string.KoranSettingsAudioRepeatsChanged), ShadowToast.getTextOfLatestToast())

        // from the next ayat on, each is played twice
        ayat.button(R.id.koran_audio_player_next).performClick()
        idleUntil { ayat.played() == listOf(2) }
        // With one repeat, ayat 2 takes two seconds: after the first 1000 ms and an idle() that
        // runs what is already due without moving the clock, it is still the highlighted row, and
        // the next 1000 ms moves on to 3.
        elapse(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2), ayat.played())
        elapse(1000)
        idleUntil { ayat.played() == listOf(3) }

        val speed = ayat.button(R.id.koran_audio_player_settings_speed_btn)
        // One click on speed sets 1.5 without stopping playback.
        speed.performClick()
        assertEquals(R.drawable.ic_koran_player_speed_fast, speed.icon())
        assertEquals(1.5f, KoranAudioPlayerManager.getInstance().mAudioSettings.speed)
        assertTrue(KoranAudioPlayerManager.getInstance().isPlaying())

        val autoscroll = ayat.button(R.id.koran_audio_player_settings_autoscroll_btn)
        autoscroll.performClick()
        assertEquals(R.drawable.ic_koran_player_autoscroll_off, autoscroll.icon())
        assertFalse(KoranAudioPlayerManager.getInstance().mAudioSettings.autoScroll)
    }

    @Test
    fun audioSettingsAreKeptAndTheEndOfASuraStopsWhenSoChosen() {
        // Only buildActivity runs before download(); setup() comes after it, so the activity is
        // created once the texts exist, and the controller is kept for the restart below.
        val controller = Robolectric.buildActivity(AyatActivity::class.java, Intent(app, AyatActivity::class.java)
                .putExtra(AyatActivity.KEY_KORAN_POSITION, KoranPosition(2, "Sura 2", 1)))
        download()
        val ayat = controller.setup().get()
        ayat.findViewById<View>(R.id.koran_audio_player_settings_details_btn).performClick()
        val toSettings = shadowOf(ayat).nextStartedActivity
        val settings = Robolectric.buildActivity(SubSettingsAudioActivity::class.java, toSettings).setup().get()
        // Clicks a settings row, takes the MaterialDialog it shows, lays out the dialog's list and
        // clicks the item at that index; index 2 on the repeat row gives "Twice", and index 1 on
        // sura behaviour gives "Stop".
        val choose = { row: Int, item: Int ->
            settings.findViewById<View>(row).performClick()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            dialog.recyclerView.rows()
            dialog.recyclerView.getChildAt(item).performClick()
        }
        val repeatValue = settings.findViewById<TextView>(R.id.fragment_subsettings_audio_repeat_ayat_value)
        assertEquals("Never", repeatValue.text.toString())
        choose(R.id.fragment_subsettings_audio_repeat_ayat, 2)
        assertEquals("Twice", repeatValue.text.toString())
        choose(R.id.fragment_subsettings_audio_sura_behaviour, 1)
        assertEquals("Stop", settings.findViewById<TextView>(R.id.fragment_subsettings_audio_sura_behaviour_value).text.toString())
        // This click turns autoscroll off, matching the autoscroll_off icon expected below; the
        // next click changes the lock-screen box, whose effect is the keep-screen-on flag.
        settings.findViewById<CheckBox>(R.id.fragment_subsettings_audio_autoscroll_checkbox).performClick()
        settings.findViewById<CheckBox>(R.id.fragment_subsettings_audio_lock_screen_checkbox).performClick()

        // back in the sura: the player shows the settings and the screen stays on
        idleUntil {
            // The icons change on the AyatActivity that stayed open behind the settings, before it
            // is restarted.
            ayat.button(R.id.koran_audio_player_settings_repeat_btn).icon() == R.drawable.ic_koran_player_repeat_two &&
                    ayat.button(R.id.koran_audio_player_settings_autoscroll_btn).icon() == R.drawable.ic_koran_player_autoscroll_off
        }
        // The full stop and restart cycle runs first; the keep-screen-on flag is then read from
        // the window attributes with a bit mask.
        controller.pause().stop().restart().start().resume()
        assertTrue(ayat.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // the last ayat (5) is played three times, then the player stops on ayat 1 of the same sura
        ayat.ayatRows()[4].findViewById<View>(R.id.item_ayat_menu_audio).performClick()
        idleUntil { ayat.played() == listOf(5) }
        // Each round moves one second and then runs what became due, so three rounds are one play
        // and two repeats of ayat 5 under "Twice".
        repeat(3) { elapse(1000); shadowOf(Looper.getMainLooper()).idle() }
        // With "Stop" chosen for the sura's end, the manager ends on ayat 1 and is not playing,
        // and the button shows play.
        idleUntil { KoranAudioPlayerManager.getInstance().audioKoranPosition.ayatIndex == 1 }
        assertFalse(KoranAudioPlayerManager.getInstance().isPlaying())
        assertEquals(R.drawable.ic_koran_player_play, ayat.button(R.id.koran_audio_player_play_pause).icon())
    }
}
